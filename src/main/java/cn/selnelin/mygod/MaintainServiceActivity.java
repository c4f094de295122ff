package cn.selnelin.mygod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 维修服务
 */
public class MaintainServiceActivity extends Activity {

	/**
	 * Set in Init and cleared in onDestroy, so the detail screen can finish this list too.
	 */
	public static MaintainServiceActivity instance = null;//就是将这个放在里面，在用它的activity里面就可以关闭它了

	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;

	private PullToRefreshListView listView = null;
	private MyAdapter myAdapter = null;

	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

	private int lastListSize = 0;
	/**
	 * Starts true because Init begins the first load. Pulls are ignored until that load ends.
	 */
	private boolean isLoading = true;
	private int pageNum = 0;


	private IntentFilter intentFilter = null;// 广播多重筛选的类,用于区分广播的操作
	/* 广播负责更新维修列表 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Resets paging so the next result replaces the whole list and every thumbnail is
			// fetched again.
			if (arg1.getAction().equals("UpdateMaintainList")) {

				lastListSize = 0;
				pageNum = 0;
				tempList.clear();
				new LoadMyMaintainBill().execute();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintainservice_acticity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}

	/**
	 * 标题栏
	 */
	@SuppressWarnings("deprecation")
	public void TitleOperation() {
		/** 初始化标题栏按钮 **/
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		/** 标题栏设置 **/
		titleView.setText("维修服务");
		// Finishes on the first touch event, usually the press, not on a full click.
		imageButton1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setImageResource(R.drawable.maintain_icon);
		imageButton2.setContentDescription("我要报修");
		imageButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MaintainServiceActivity.this,
						ToMaintainActivity.class);
				startActivity(intent);
			}
		});

	}

	public void Init() {
		TitleOperation();
		BroadcastRegister();

		instance=this;//维修详情可以由此销毁

		listView = (PullToRefreshListView) findViewById(R.id.maintainListView);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				if (!isLoading) {
					// A pull from the top restarts at page 0. A pull from the bottom keeps
					// tempList and pageNum, because Processing expects tempList to hold every row
					// loaded so far.
					if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {

						tempList.clear();
						pageNum = 0;
						lastListSize = 0;
					}
					isLoading = true;
					new LoadMyMaintainBill().execute();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MaintainServiceActivity.this,
						MaintainInfoActivity.class);
				// Positions are shifted by one by the pull-to-refresh header row.
				intent.putExtra("macid", list.get(arg2 - 1).get("macid")
						.toString());
				startActivity(intent);

			}
		});

		myAdapter = new MyAdapter(this, list,
				R.layout.maintainservice_item_layout, new String[] {
						"macthumb", "ordertype", "mactitle", "macaddtime",
						"maccontent" }, new int[] { R.id.maintainImageView,
						R.id.unreadImageView, R.id.maintainItemTextView,
						R.id.timeTextView, R.id.maintainDescTextView });
		listView.setAdapter(myAdapter);
		new LoadMyMaintainBill().execute();
	}

	/**
	 * 广播注册
	 */
	private void BroadcastRegister() {

		// 动态注册广播
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("UpdateMaintainList");
			registerReceiver(mRefreshBroadcastReceiver, intentFilter);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshBroadcastReceiver);
		// Cleared only if still this, so a newer instance is not dropped.
		if (instance == this) {
			instance = null;
		}
	}

	private class LoadMyMaintainBill extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			Integer result = -1;
			if (!InternetHandler.isConnect(MaintainServiceActivity.this)) {
				result = -3;
			} else {
				// Sends an empty user id and region -1 when they are unset. pageNum starts at 0.
				String content = "&userid="
						+ SharedPreferencesHandler.getString(
								MaintainServiceActivity.this, "UserID", "")
						+ "&regionid="
						+ String.valueOf(SharedPreferencesHandler.getInt(
								MaintainServiceActivity.this, "NowRegionID", -1))
						+ "&pageNum=" + String.valueOf(pageNum);
				if (GetData.GetMaintainList(
						MaintainServiceActivity.this,
						tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=maintenancelist",
						content)) {
					result = 0;

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			switch (result) {
			case -3:
				Toast.makeText(MaintainServiceActivity.this, "网络未连接，无法加载维修订单列表",
						Toast.LENGTH_SHORT).show();

				break;
			case -1:
				Toast.makeText(MaintainServiceActivity.this, "目前还没有维修订单",
						Toast.LENGTH_SHORT).show();
				break;

			case 0:
				Processing();

				break;

			default:
				break;
			}
			// Reset on every outcome so the next pull can start a load. onRefreshComplete hides
			// the refresh indicator.
			isLoading = false;
			listView.onRefreshComplete();
		}
	}

	/**
	 * 判断刷新下来的数据是否有新增加数据，如果有，更新过程中指定加载图片，否则，提示加载下一页失败
	 */
	public void Processing() {
		// List rows change only when tempList grew. For example, with lastListSize 10 and a
		// tempList of 15, the list shows all 15 rows, pageNum moves to the next page and images
		// load for rows 10–14.
		if (tempList.size() > lastListSize) {
			list.clear();
			list.addAll(tempList);
			myAdapter.notifyDataSetChanged();
			pageNum++;
			InitImages();
		} else {
			// lastListSize 0 means even the first page was empty.
			if (lastListSize != 0) {
				Toast.makeText(MaintainServiceActivity.this, "下面没有啦,别再拉！", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(MaintainServiceActivity.this, "快来保修吧！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 异步加载所有图片，让其逐个显示出来
	 */
	private void InitImages() {

		ImageTask mImageTask = new ImageTask();
		/**
		 * 当加载图片结束时执行，如果加载到列表中就要记得用notifyDataSetChanged 刷新adapter
		 */
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					list.get(position).put("macthumb", imageDrawable);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {

				}

			}
		});

		// Starts at lastListSize so only new rows fetch images. Earlier rows are the same map
		// objects and already hold their Bitmap or drawable.
		for (int i = lastListSize; i < list.size(); i++) {
			String imageUrl = list.get(i).get("macthumb").toString();
			// An empty or single-space URL gets the logo resource instead.
			if (imageUrl.length() > 0 && !imageUrl.equals(" ")) {
				String imageKey = MD5.getMD5Str(imageUrl);
				mImageTask.get(i,
						FileOperation.getSDFolderPath("AppLife/img/"), imageKey, imageUrl);
			} else {
				list.get(i).put("macthumb", R.drawable.logo1);
				myAdapter.notifyDataSetChanged();
			}

		}

		// Must follow the loop. It marks these rows as handled and sets the size the next load
		// must exceed.
		lastListSize = list.size();
	}

}

/*
 * Shows the user's bill messages in a pull-to-refresh list, one page per server request. onCreate
 * calls Init to build the title bar, adapter and listeners, then starts LoadMonthBill. That task
 * fetches page pageNum into tempList on a background thread. On success, Processing copies
 * tempList into list, which backs the adapter, advances pageNum and starts thumbnail downloads for
 * the new rows. The counters isLoading, pageNum, nowListSize and lastListSize are shared by the
 * refresh listener, the task and Processing. The static instance lets the detail screen close this
 * one.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonthBillActivity extends Activity {
	//用于外部关闭
	public static MonthBillActivity instance = null;

	//titlebar相关
	private TextView titleView = null;
	/**
	 * isLoading starts true, so refresh gestures are ignored until the first load reaches
	 * onPostExecute.
	 */
	private ImageView imageButton1 = null;

	//显示列表listview控件
	private PullToRefreshListView listView = null;
	//列表listview使用的适配器
	private MyAdapter myAdapter = null;
	//用于listview显示的所有信息
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	//用于listview显示的下一部分信息
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

	//以下是用于自动显示下一页内容的内部控制
	//标示当前是否正在加载信息，防止重复加载
	private boolean isLoading = true;
	//标示当前显示页数
	private int pageNum = 0;
	//listview当前已添加的个数
	private int nowListSize = 0;
	//listview当前已加载完毕个数
	private int lastListSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monthbill_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		//初始化界面控件方法
		Init();
		 //自动联网加载，而后显示
		new LoadMonthBill().execute();
	}

	/**
	 * 描述：标题栏按钮事件</br> <li><strong>
	 * 注意：需要在setContentView之后调用，之前调用，退出应用程序等方法均无效</strong></li>
	 */
	public void TitleOperation() {
		// 获取标题栏控件
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);

		// 设置标题栏
		titleView.setText("个人信箱");

		// 标题栏按钮监听
		imageButton1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//关闭当前activity
				finish();
				return false;
			}
		});
	}

	/**
	 * 方法描述：初始化函数，初始化变量信息（主要为ui控件及控件监听等）
	 */
	private void Init() {
		//用于外部关闭
		instance = this;
		//添加标题栏按钮事件方法
		TitleOperation();

		//listview初始化
		listView = (PullToRefreshListView) findViewById(R.id.monthBillListView);
		// BOTH turns on pulling from the top, which reloads from page 0, and pulling from the
		// bottom, which requests the next page.
		listView.setMode(Mode.BOTH);
		//设置适配器
		myAdapter = new MyAdapter(
				this,
				list,
				R.layout.notice_item_layout,
				new String[] { "thumb", "unreadIcon", "title", "addtime" },
				new int[] { R.id.mainImageView, R.id.unreadImageView1,
						R.id.titleTextView, R.id.timeTextView });
		listView.setAdapter(myAdapter);
		//设置上拉、下拉监听器
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull from the start clears tempList and resets pageNum and lastListSize.
				// Example: with 20 rows loaded, the reset fetches page 0, and 10 new rows then
				// exceed lastListSize 0, so Processing replaces list with those 10. A pull from
				// the end keeps all three, so the current pageNum is requested.
				if (!isLoading) {
					if (listView.getCurrentMode() == Mode.PULL_FROM_START) {
						tempList.clear();
						pageNum = 0;
						lastListSize = 0;
					}
					new LoadMonthBill().execute();
				}
			}
		});
		//设置项点击监听器
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Click positions are one ahead of list indexes. Dropping unreadIcon and resetting
				// the adapter redraws the row without its unread marker.
				if (list.get(arg2 - 1).containsKey("unreadIcon")) {
					list.get(arg2 - 1).remove("unreadIcon");
					listView.setAdapter(myAdapter);
				}
				//创建跳转意图
				Intent intent = new Intent(MonthBillActivity.this,
						MonthBillInfoActivity.class);
				//传递参数
				intent.putExtra("title", list.get(arg2 - 1).get("title").toString());
				// Each of these keys is expected in the row map. MonthBillInfoActivity reads these
				// extras.
				intent.putExtra("addtime", list.get(arg2 - 1).get("addtime").toString());
				intent.putExtra("regionname", list.get(arg2 - 1).get("regionname").toString());
				intent.putExtra("url", list.get(arg2 - 1).get("url").toString());
				startActivity(intent);
			}
		});
	}

	//联网获取数据完毕，获取数据后的处理方法
	private void Processing() {
		//当前listview内包含的信息条数
		nowListSize = tempList.size();
		//若当前数据大于已加载数据，则可进行刷新
		if (nowListSize > lastListSize) {
			//数据表已加载数据清空
			list.clear();
			//添加数据
			list.addAll(tempList);
			//初始化图片部分
			InitImage();
			//刷新显示
			pageNum++;
			// Example: if lastListSize is 10 and tempList now holds 20, list is replaced with all
			// 20, InitImage loads images for rows 10 to 19, and pageNum becomes the next page.
			// When no rows arrive, pageNum stays the same, so the next pull asks for the same page
			// again.
			myAdapter.notifyDataSetChanged();
		} else if (nowListSize == 0) {
			// Reached only when the fetch returned no rows at all.
			Toast.makeText(this, "您还没有信息喔~", Toast.LENGTH_SHORT).show();
		} else if (nowListSize == lastListSize && nowListSize > 0) {
			// No new rows came after earlier ones, so the user is told there is nothing further.
			Toast.makeText(this, "别拉，下面没有啦！", Toast.LENGTH_SHORT).show();
		}
	}

	//初始化图片部分（此部分图片均从网络下载）
	private void InitImage() {
		//创建加载图片处理的类
		ImageTask mImageTask = new ImageTask();
		//图片加载完毕时的处理方法
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			//接口实现类
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				// Any exception while storing the bitmap is discarded, so a callback for a row
				// index that no longer exists leaves the list unchanged.
				try {
					//上述方法加载完的图片设置
					list.get(position).put("thumb", imageDrawable);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});

		//联网获取图片处理部分
		for (int i = lastListSize; i < nowListSize; i++) {
			//获取图片网络地址
			String url = list.get(i).get("thumb").toString();
			// Only rows from lastListSize up to nowListSize, which are the new ones, are visited.
			// A URL containing "http" is downloaded and cached under its MD5 name in AppLife/img/.
			// Any other value is replaced by the logo resource id.
			if (url.length() > 0 && url.contains("http")) {
				//判断是否有正确的地址，若有则创建缓存文件名
				String fileName = MD5.getMD5Str(url);
				//显示图片
				mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			} else {
				list.get(i).put("thumb", R.drawable.logo1);
				myAdapter.notifyDataSetChanged();
			}
		}
		//lastListSize表示已加载页面包含信息条数，方便下次中止列表元素加载
		lastListSize = nowListSize;
	}

	/**
	 * @ClassName: LoadMonthBill
	 * @Description: 账单信息列表联网加载类
	 * 
	 */
	private class LoadMonthBill extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		//doInBackground返回值需要与onPostExecute参数一致
		@Override
		protected Integer doInBackground(Object... params) {
			// Builds the query from the saved UserID (default empty), NowRegionID (default -1) and
			// the current pageNum.
			boolean result = true;
			//判断网络是否已连接
			if (InternetHandler.isConnect(MonthBillActivity.this)) {
				//若网络连接正常继续
				String paramStr = "&userid="
						+ SharedPreferencesHandler.getString(
								MonthBillActivity.this, "UserID", "")
						+ "&Regionid="
						+ String.valueOf(SharedPreferencesHandler.getInt(
								MonthBillActivity.this, "NowRegionID", -1))
						+ "&pageNum=" + String.valueOf(pageNum);
				//用于提交服务器的参数
				result = GetData.GetMonthBill(MonthBillActivity.this, tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getzhangdanmessagelist",
						paramStr);
				//数据获取成功提示
				return !result ? -1 : 0;
			}
			// Result codes are 0 for success, -1 when GetMonthBill reports failure, and -3 with no
			// network connection.
			return -3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				Processing();
				break;
			case -1:
				Toast.makeText(MonthBillActivity.this, "还没有你的信息喔", Toast.LENGTH_SHORT)
						.show();
				break;
			case -3:
				//无网络提示
				Toast.makeText(MonthBillActivity.this, "网络未连接，加载信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs on the UI thread for every result code. It lets the next refresh gesture start
			// a load and stops the pull indicator.
			isLoading = false;
			listView.onRefreshComplete();
		}
	}

}

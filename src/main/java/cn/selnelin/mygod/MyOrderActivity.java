/*
 * Shows a paged, pull-to-refresh list of order messages, either the user's own orders or one
 * store's orders, chosen by the IsTotalOrder extra. Init wires the title buttons, adapter and
 * listeners, then starts LoadMyOrder, which builds the URL and parameters from pageNum and has
 * GetData fill tempList on a background thread. On success Processing copies tempList into list,
 * InitImage fetches avatars for the new rows, and pageNum advances. Tapping a row clears its
 * unread mark, updates the shared unread counters in MoreFragment and opens RepeatOrderActivity.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的订单
 * 
 */
public class MyOrderActivity extends Activity {

	public static String clickItemID = ""; // 点击项目的ID

	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;

	private Intent intent;
	private MyAdapter myAdapter = null;
	private PullToRefreshListView listView = null; // 上拉加载

	/**
	 * True selects the user-wide order list keyed by the saved UserID; false selects one store's
	 * orders, keyed by storeID and newID from the intent.
	 */
	private boolean isTotalOrder = false; // 是我的订单还是前台订单

	/**
	 * GetData fills tempList during a load, and Processing then copies it into list; list is the
	 * adapter's data, so rows only change after a successful load.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private boolean isLoading = false; // 判断数据是否在加载中
	private int pageNum = 0; // 数据拉取第几页

	/**
	 * InitImage starts fetching avatars from this index, so only rows added since the last pass
	 * get images; pull-down resets it to 0 so a fresh first page loads every avatar.
	 */
	private int lastListSize = 0; // 刷新前数据List的长度
	private int nowListSize = 0; // 刷新后数据List的长度

	private String mStoreIDStr = "";
	private String mNewIDStr = "";
	private String mURLStr = "";
	private String paramStr = "";

	public void TitleOperation() { // 标题
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("我的订单");
		imageButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView; the custom title layout is installed afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefreshlistview_layout);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}

	/**
	 * 初始化相关操作
	 */
	private void Init() {
		TitleOperation();

		intent = getIntent();
		isTotalOrder = getIntent().getBooleanExtra("IsTotalOrder", false);

		if (!isTotalOrder) {
			mStoreIDStr = intent.getStringExtra("storeID");
			mNewIDStr = intent.getStringExtra("newID");

			// The second title button appears only in store mode; it closes both this screen and
			// the open store screen behind it.
			imageButton2.setVisibility(View.VISIBLE);
			imageButton2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (StoreHouseActivity.instance != null) { // 关闭卖场订单所对应的卖场界面
						StoreHouseActivity.instance.finish();
					}
					finish();
				}
			});
		}

		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);

		myAdapter = new MyAdapter(this, list, R.layout.myorder_item_layout,
				new String[] { "headimage", "unreadIcon", "faname", "addtime",
						"content", "newscontent" }, new int[] {
						R.id.roundedImageView, R.id.unreadImageView,
						R.id.nameTextView, R.id.timeTextView,
						R.id.contentTextView, R.id.newContentTextView });
		listView.setAdapter(myAdapter);

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() { // 注册上拉监听器

					@Override
					public void onRefresh(PullToRefreshBase<ListView> arg0) {
						// Pulls are ignored while a load is running, so a second task is not
						// started while one is still writing tempList and pageNum.
						if (!isLoading) {
							// Pull-down restarts at page 0 with an empty tempList; pull-up keeps
							// the current state and fetches the page that pageNum points at.
							if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) { // 下拉
								lastListSize = 0;
								nowListSize = 0;
								tempList.clear();
								pageNum = 0;
							}
							new LoadMyOrder().execute();
						}
					}
				});

		listView.setOnItemClickListener(new OnItemClickListener() { // 跳到我的、前台回复界面

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position counts one leading row of the pull-to-refresh list, so position
						// - 1 is the index into list. Removing unreadIcon hides the badge, and
						// setting the adapter again redraws the rows.
						if (list.get(position - 1).containsKey("unreadIcon")) { // 移除未读消息标识
							list.get(position - 1).remove("unreadIcon");
							listView.setAdapter(myAdapter);
							if (isTotalOrder) {
								MoreFragment.unReadOrder[0]--;
							} else {
								MoreFragment.totalUnread_StoreOrder--;

								Intent intent = new Intent();
								intent.setAction("RefreshStoreOrder");
								sendBroadcast(intent);
							}
							// Once both unread counters are zero or below, the fourth tab (index
							// 3) of the host activity gets its plain footer background back.
							if (MoreFragment.unReadOrder[0] <= 0
									&& MoreFragment.totalUnread_StoreOrder <= 0)
								TabHostActivity.mTabHost.getTabWidget()
										.getChildAt(3)
										.setBackgroundResource(
												R.drawable.mmfooter_bg);
						}
						intent = new Intent(MyOrderActivity.this,
								RepeatOrderActivity.class);
						intent.putExtra("newContent", list.get(position - 1)
								.get("newscontent").toString()); // 发布的内容

						intent.putExtra("&Fentype=", "1");
						if (isTotalOrder) {
							intent.putExtra("&type=", "1");
						} else {
							intent.putExtra("&type=", "2"); // 分两种情况，代表从我的还是前台传来的参数
						}

						// newsid and usxinid must be present on every row, because toString on a
						// missing key throws NullPointerException.
						intent.putExtra(
								"newID",
								list.get(position - 1).get("newsid").toString());

						intent.putExtra("usxinid",
								list.get(position - 1).get("usxinid")
										.toString()); // 用户信息ID

						startActivity(intent);
					}
				});

		new LoadMyOrder().execute();
	}

	/**
	 * 数据处理，这里要么显示刷新后的数据，要么则显示原有的数据
	 * 
	 */
	private void Processing() {
		// Only a non-empty result replaces list; an empty tempList leaves the shown rows and
		// pageNum as they were, so the next pull asks for the same page again.
		nowListSize = tempList.size();
		if (nowListSize != 0) {
			list.clear();
			list.addAll(tempList);
			InitImage();
			pageNum++;
		}
	}

	private class LoadMyOrder extends AsyncTask<Object, Object, Integer> { // 加载我的订单

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true; // 开始加载
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes read by onPostExecute: 0 means data loaded, -1 means GetData returned
			// false (shown as "no orders yet"), and -3 means there is no network.
			if (InternetHandler.isConnect(MyOrderActivity.this)) {
				if (isTotalOrder) {
					mURLStr = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=usermessginlist";
					paramStr = "&userid="
							+ SharedPreferencesHandler.getString(
									MyOrderActivity.this, "UserID", "") // 我的ID，页码
									+ "&pageNum=" + String.valueOf(pageNum);
				} else {
					mURLStr = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=storemessginlist";
					paramStr = "&storeid=" + mStoreIDStr + "&newsid="
							+ mNewIDStr + "&pageNum=" + String.valueOf(pageNum); // 页码
				}
				if (GetData.GetMyOrder(MyOrderActivity.this, tempList, mURLStr,
						paramStr)) {
					return 0;
				} else {
					return -1;
				}
			} else {
				return -3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				Processing();
				break;
			case -3:
				Toast.makeText(MyOrderActivity.this, "网络未连接，加载你的订单失败",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(MyOrderActivity.this, "你还没有订单喔！",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			// isLoading is cleared and the refresh indicator stopped for every result, failures
			// included, so the user can always pull again.
			isLoading = false; // 加载完毕
			listView.onRefreshComplete();
		}
	}

	private void InitImage() { // 图像加载
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			// 接口回调
			public void imageLoaded(int Num, Bitmap imageDrawable) {
				try {
					list.get(Num).put("headimage", imageDrawable);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		// Example: page 0 gives 10 rows, so indices 0-9 are fetched and lastListSize becomes 10;
		// if the next page brings list to 18 rows, only 10-17 are fetched. Earlier rows are
		// skipped because their maps are the same objects as in tempList and may already hold a
		// Bitmap instead of a URL under headimage.
		for (int i = lastListSize; i < list.size(); i++) {
			String url = list.get(i).get("headimage").toString();
			// The cache file name is the MD5 of the URL, so the same URL maps to the same file
			// under AppLife/img/.
			String fileName = MD5.getMD5Str(url);
			mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
					fileName, url);
		}
		lastListSize = list.size();
	}
}

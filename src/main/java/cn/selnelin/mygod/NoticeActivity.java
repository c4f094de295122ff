/*
 * Shows a paged list of notices for one region, loading each page on a background task and loading
 * the next page when the user pulls up at the list end. LoadNotices sends the region and current
 * page number and passes tempList to GetData.GetNotices. Processing then checks whether tempList
 * has grown past lastListSize. If it has, Processing copies tempList into noticesList, which the
 * adapter shows, and loads images only for the newly added rows. Tapping a row clears its unread
 * flag and opens NoticeInfoActivity with that notice's ID and title.
 */
package cn.selnelin.mygod;

import android.content.Intent;
import android.content.res.Configuration;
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

import cn.selnelin.adapter.NoticeListAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.actionbarsherlock.app.SherlockActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoticeActivity extends SherlockActivity {
	
	/**
	 * Set in Init to the running instance so NoticeInfoActivity can close this screen from its
	 * right header button; it is null until Init first runs.
	 */
	public static NoticeActivity intance = null;

	/**
	 * Region read from the "regionId" extra; when the extra is absent it is -1, and every load
	 * then reports failure without sending a request.
	 */
	private int mRegionID;
	/**
	 * Page sent to the server; it starts at 0 and rises by one only after a load that made the
	 * list longer.
	 */
	private int mPageNum;

	/**
	 * Processing treats this as the full list so far: it replaces the contents of noticesList with
	 * it rather than appending.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> noticesList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Row count after the last update; rows from this index on get their images loaded, and a
	 * tempList size not above it counts as no new data.
	 */
	private int lastListSize = 0;

	private NoticeListAdapter adapter = null;

	private PullToRefreshListView listView = null;

	private View topLayout = null;// 代表主界面上方的布局
	public TextView titleView = null;// 代表头部的标题
	public ImageView imageButton1 = null;// 代表头部左边的按钮
	public ImageView imageButton2 = null;// 代表头部右边的按钮

	/**
	 * Binds the views of the custom title layout, so it must run after setFeatureInt in onCreate;
	 * a touch on either header button closes this screen.
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("公告通知");

		imageButton1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NoticeActivity.this.finish();
				return false;
			}
		});

		imageButton2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NoticeActivity.this.finish();
				return false;
			}
		});

	}

	private void Init() {
		TitleOperation();
		intance = this;
		mRegionID = getIntent().getIntExtra("regionId", -1);
		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The list view's position arg2 is one ahead of the data, so every lookup here uses
			// arg2 - 1 as the noticesList index.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 未读公告点开后标记为已读
				int intpd = Integer.valueOf(noticesList.get(arg2 - 1)
						.get("weidu").toString());
				if (intpd == 1) {
					noticesList.get(arg2 - 1).put("weidu", 0);
					// Setting the adapter again redraws the list so the cleared unread mark shows
					// at once.
					listView.setAdapter(adapter);
				}
				Intent intent = new Intent();
				intent.setClass(NoticeActivity.this, NoticeInfoActivity.class);
				intent.putExtra("noticeID",
						noticesList.get(arg2 - 1).get("noticeID").toString());
				intent.putExtra("noticeTitle",
						noticesList.get(arg2 - 1).get("noticeTitle").toString());
				startActivity(intent);

			}
		});
		// Processing refills noticesList in place and calls notifyDataSetChanged, so this adapter
		// is built once on that same list.
		adapter = new NoticeListAdapter(this, noticesList);
		listView.setAdapter(adapter);
		// Only a pull from the list end triggers a refresh, which here means loading the next
		// page.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadNotices().execute();
			}
		});

		new LoadNotices().execute();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefreshlistview_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}

	/**
	 * Runs on the UI thread after a successful load; for each new row it replaces the "noticeaddr"
	 * URL with a downloaded bitmap or the logo drawable. Example: with 10 rows shown and 20
	 * received, rows 10 to 19 are handled and lastListSize becomes 20.
	 */
	public void Processing() {
		if (lastListSize < tempList.size()) {// 有更新

			noticesList.clear();
			noticesList.addAll(tempList);
			adapter.notifyDataSetChanged();
			// One ImageTask serves all new rows; the position passed to get comes back in the
			// callback, so each bitmap is stored in its own row.
			ImageTask mImageTask = new ImageTask();
			mImageTask
					.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
						@Override
						public void imageLoaded(int position,
								Bitmap imageDrawable) {
							// Any exception here, such as a position no longer in the list, is
							// ignored.
							try {
								noticesList.get(position).put("noticeaddr",
										imageDrawable);
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
							}
						}
					});
			try {
				// Starting at lastListSize skips rows whose "noticeaddr" was already swapped for
				// an image or drawable.
				for (int i = lastListSize; i < noticesList.size(); i++) {
					String url = noticesList.get(i).get("noticeaddr")
							.toString();
					// Only values containing "http" are downloaded; anything else, including an
					// empty string, gets the logo drawable.
					if (url.length() > 0 && url.contains("http")) {

						// The MD5 of the URL names the cached file in the AppLife/img/ folder, so
						// the same URL always maps to the same file.
						String fileName = MD5.getMD5Str(url);
						mImageTask.get(i, FileOperation
								.getSDFolderPath("AppLife/img/"), fileName, url);
					} else {
						noticesList.get(i).put("noticeaddr", R.drawable.logo1);
						adapter.notifyDataSetChanged();
					}
				}
				// Reached only when the loop finishes without an exception.
				lastListSize = noticesList.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPageNum++;
		} else { // 无更新
			// No toast when nothing has ever been shown.
			if (lastListSize > 0) {
				Toast.makeText(NoticeActivity.this, "别拉！下面没有啦！", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Reports a status code to onPostExecute: -3 when there is no network, -1 when there is no
	 * region or the request fails, and 0 on success.
	 */
	private class LoadNotices extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the title-bar spinner while loading.
			setSupportProgressBarIndeterminateVisibility(true);

		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(NoticeActivity.this)) {
				return -3;
			}
			if (mRegionID != -1) {
				// The query suffix carries the user ID from shared preferences (empty if unset),
				// the region and the current page, and is appended to the endpoint URL.
				String paramStr = "&userid="
						+ SharedPreferencesHandler.getString(NoticeActivity.this,
								"UserID", "") + "&Regionid="
						+ String.valueOf(mRegionID) + "&pageNum="
						+ String.valueOf(mPageNum);
				return GetData.GetNotices(
						NoticeActivity.this,
						tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getAnnouncementList",
						paramStr) ? 0 : -1;
			} else {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(NoticeActivity.this, "网络未连接，无法从下载小区公告错误",
						Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(NoticeActivity.this, "无更多数据", Toast.LENGTH_SHORT)
						.show();
				break;
			case -1:
				Toast.makeText(NoticeActivity.this, "别拉！下面没有啦！",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			default:
				break;
			}
			// Called for every result so the pull indicator always stops.
			listView.onRefreshComplete();

		}
	}
}

/*
 * Lists the stores the user has bookmarked, loading further pages as the user pulls up from the
 * end. LoadStowList fetches page mPageNum into tempList on a background thread. Process then
 * copies tempList into stowList, the adapter's data, when its size changed; otherwise it shows an
 * end-of-list toast or an empty view. Tapping a row opens a web view when storeStyle is 2, or a
 * store page otherwise, and remembers the row so a RemoveItemFromStowList broadcast can drop it. A
 * RefreshStowList broadcast clears everything and reloads page 0. The receiver is registered in
 * Init and unregistered in onDestroy.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.StoreListFragmentAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.AddEmptyView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyStowStoreListActivity extends Activity {
	/**
	 * storeStyle value that sends a tapped row to WebviewActivity; any other value opens
	 * StoreHouseActivity.
	 */
	private final static int WEIDIAN = 2;

	private TextView titleView = null;
	private ImageButton imageButton1 = null;
	
	private PullToRefreshListView listView = null;
	private List<HashMap<String, Object>> stowList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private int mPageNum = 0;
	/**
	 * Size of tempList after the previous Process. An equal size afterwards means the last fetch
	 * added nothing.
	 */
	private int lastListSize = 0;

	private StoreListFragmentAdapter adapter = null;

	/**
	 * Index in stowList of the last tapped row, or -1 when none is remembered. It is reset after a
	 * removal, so a repeated broadcast cannot remove a second row.
	 */
	private int clickItemPos = -1;
	private TextView emptyView = null;
	private Intent intent = null;
	private IntentFilter intentFilter = null;

	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleView.setText("我的收藏");
		imageButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title must be requested before the content view is set. setFeatureInt
		// afterwards installs title_layout, whose views TitleOperation looks up.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefreshlistview_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		Init();
	}

	private void Init() {
		TitleOperation();

		// The null check keeps the receiver registered once, matching the single unregister in
		// onDestroy.
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("RefreshStowList");
			intentFilter.addAction("RemoveItemFromStowList");
			registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		}

		adapter = new StoreListFragmentAdapter(this, stowList);
		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		listView.setAdapter(adapter);
		// Only pulling from the end is enabled; a full reload comes from the RefreshStowList
		// broadcast.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		new LoadStowList().execute();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 - 1 turns the list view position into a stowList index, and storeStyle is
				// parsed as an int to choose the target screen.
				int style = Integer.valueOf(
						stowList.get(arg2 - 1).get("storeStyle").toString())
						.intValue();
				if (style == WEIDIAN) {
					intent = new Intent(MyStowStoreListActivity.this,
							WebviewActivity.class);
					intent.putExtra("storeId", stowList.get(arg2 - 1)
							.get("storeid").toString());
					intent.putExtra("isWeidian ", true);
					intent.putExtra("url", stowList.get(arg2 - 1).get("url")
							.toString());
					intent.putExtra("title", stowList.get(arg2 - 1)
							.get("storename").toString());
					intent.putExtra("weidianShare", true);
					intent.putExtra("shareImage", stowList.get(arg2 - 1)
							.get("shareImage").toString());
				} else {
					intent = new Intent(MyStowStoreListActivity.this,
							StoreHouseActivity.class);
					intent.putExtra("storeName",
							stowList.get(arg2 - 1).get("storename").toString());
					intent.putExtra("storeId",
							stowList.get(arg2 - 1).get("storeid").toString());
					intent.putExtra("StoreHouseIdentify", 1);
					intent.putExtra(
							"storeuserid",
							stowList.get(arg2 - 1).get("storeuserid")
									.toString());
				}
				startActivity(intent);

				clickItemPos = arg2 - 1;
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadStowList().execute();
			}
		});
	}

	private void Process() {
		// Example: if lastListSize is 10 and the fetch grows tempList to 20, stowList becomes
		// those 20 rows and mPageNum advances. If it stays at 10, a toast says there is no more;
		// if it stays at 0, an empty view is added. lastListSize is updated in every case.
		if (lastListSize != tempList.size()) {
			stowList.clear();
			stowList.addAll(tempList);
			mPageNum++;
			adapter.notifyDataSetChanged();
		} else if (lastListSize != 0) {
			Toast.makeText(MyStowStoreListActivity.this, "别拉，下面没有啦...",
					Toast.LENGTH_SHORT).show();
		} else if (lastListSize == 0) {
			AddEmptyView.Add(this, emptyView, listView, "您还没有收藏的商户");
		}
		lastListSize = tempList.size();
	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			// Resetting the size, both lists and the page together makes the next fetch start at
			// page 0, and Process treats any non-empty result as a change.
			if (action.equals("RefreshStowList")) {
				lastListSize = 0;
				tempList.clear();
				stowList.clear();
				mPageNum = 0;
				new LoadStowList().execute();
			} else if (action.equals("RemoveItemFromStowList")) {
				// The bounds check skips an unset or stale position. tempList and lastListSize are
				// left unchanged.
				if (clickItemPos >= 0 && clickItemPos < stowList.size()) {
					stowList.remove(clickItemPos);
					clickItemPos = -1;
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private class LoadStowList extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Results are 0 for fetched, -1 for a failed request and -3 for no connection. Only 0
			// reaches Process, and the refresh indicator stops for all of them.
			int ret = -1;
			if (InternetHandler.isConnect(MyStowStoreListActivity.this)) {
				// The query carries the stored UserID and the mPageNum current when the worker
				// thread runs.
				String paramString = "&" + "userid="
						+ SharedPreferencesHandler.getString(
								MyStowStoreListActivity.this, "UserID")
						+ "&pageNum=" + mPageNum;
				if (GetData.GetStowData(MyStowStoreListActivity.this, tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=collectionlist", paramString)) {
					ret = 0;
				} else {
					ret = -1;
				}
			} else {
				ret = -3;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				Process();
				break;
			}
			listView.onRefreshComplete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshBroadcastReceiver);// 注销广播
	}
}

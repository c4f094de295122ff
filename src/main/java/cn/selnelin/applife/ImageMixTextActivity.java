/*
 * Loads image-and-text news into a pull-up list, from one store when a storeId extra is given,
 * otherwise from the current region's merchants. Each load runs in LoadMsgs off the main thread
 * and asks the server for page mPageNum. onPostExecute copies the result into the list the adapter
 * shows and advances the page only when the result grew.
 */
package cn.selnelin.applife;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import cn.selnelin.adapter.ImagesMixTextAdapter;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.GetData;
import cn.selnelin.mygod.StoreHomeData;
import cn.selnelin.mygod.StoreHouseActivity;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.TitleBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 图文资讯：带 storeId 时为该商铺的资讯，否则为当前小区商家的资讯；上拉加载更多
 */
public class ImageMixTextActivity extends SherlockActivity {

	private PullToRefreshListView listView = null;
	private ImagesMixTextAdapter adapter = null;
	private StoreHomeData mStoreHomeData = new StoreHomeData();
	private int mPageNum = 0;

	private String storeIDStr = null;
	private String storeNameStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView for the custom title to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefreshlistview_layout);

		storeIDStr = getIntent().getStringExtra("storeId");
		if (getIntent().hasExtra("storeName"))
			storeNameStr = getIntent().getStringExtra("storeName");
		String title = getIntent().getStringExtra("title");

		// An explicit title extra wins; otherwise the store name is used, which is "" when absent.
		TitleBar.Set(this, title != null ? title : storeNameStr);

		// 下单时用到当前商铺
		if (storeIDStr != null)
			StoreHouseActivity.strStoreID = storeIDStr;

		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		adapter = new ImagesMixTextAdapter(this, mStoreHomeData.storeMessageList, 1, "");
		listView.setAdapter(adapter);
		// Only pulling past the bottom triggers a load, which fetches the next page.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadMsgs().execute();
			}
		});

		new LoadMsgs().execute();
	}

	private class LoadMsgs extends AsyncTask<Object, Object, Integer> {
		@Override
		protected Integer doInBackground(Object... params) {
			// The codes are -3 for no network, -1 when GetData reports failure, and 0 for success;
			// onPostExecute switches on them.
			if (!InternetHandler.isConnect(ImageMixTextActivity.this))
				return -3;
			String url = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=";
			boolean isSuccess;
			if (storeIDStr != null) {
				isSuccess = GetData.GetStoreMsgsData(ImageMixTextActivity.this, mStoreHomeData,
						url + "getStorezhunews", "&storeid=" + storeIDStr + "&pageNum=" + mPageNum, storeNameStr);
			} else {
				String paramStr = "&Regionid=" + SharedPreferencesHandler.getInt(ImageMixTextActivity.this, "NowRegionID", 1)
						+ "&style=0&type=0&smart=0&pageNum=" + mPageNum;
				isSuccess = GetData.GetMsgsListDataForShoppingFragment(ImageMixTextActivity.this, mStoreHomeData,
						url + "shounewslist", paramStr);
			}
			return isSuccess ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(ImageMixTextActivity.this, "网络未连接，请连接网络", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(ImageMixTextActivity.this, "加载资讯失败", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// tempList is compared as the full accumulated result. Example: 10 shown and 20 in
				// tempList gives 20 shown and the next page number.
				if (mStoreHomeData.tempList.size() > mStoreHomeData.storeMessageList.size()) {
					mStoreHomeData.storeMessageList.clear();
					mStoreHomeData.storeMessageList.addAll(mStoreHomeData.tempList);
					adapter.notifyDataSetChanged();
					// The page number advances only after a load that added items, so a failed or
					// empty load asks for the same page again.
					mPageNum++;
				} else if (mStoreHomeData.storeMessageList.size() > 0) {
					// Same size and some items shown means no further pages; same size with
					// nothing shown means nothing has been published.
					Toast.makeText(ImageMixTextActivity.this, "别拉！下面没有啦！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ImageMixTextActivity.this, "还没有发布资讯喔~", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Runs for every result code, so the pull indicator always stops.
			listView.onRefreshComplete();
		}
	}
}

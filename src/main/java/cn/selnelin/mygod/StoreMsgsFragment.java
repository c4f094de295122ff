/*
 * Shows a store's messages in a paged list: onActivityCreated reads the store id, name, identify
 * value and store keeper user id from the fragment arguments, sets up the adapter on
 * mStoreHomeData.storeMessageList and starts the first LoadingStoreMsg. After a successful load,
 * Processing copies mStoreHomeData.tempList into storeMessageList. A broadcast receiver loads
 * further pages, reloads from page 0, or adjusts comment, order and pending counts on the row at
 * the static clickItem index. StoreHouseActivity.msgLoading marks a load in progress.
 */
package cn.selnelin.mygod;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.ImagesMixTextAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.view.ListViewForScrollView;

public class StoreMsgsFragment extends Fragment {
	private View rootView;
	private boolean hasLoaded = false;
	ListViewForScrollView listView = null;
	/**
	 * Public and static, so it holds the id of the store whose arguments were read last.
	 */
	public static String strStoreID = "";
	private int mPageNum = 0;
	private ImagesMixTextAdapter imagesMixTextAdapter = null;
	private String storeNameStr = "";
	public String mStoreKeeper_UserID = "";
	private StoreHomeData mStoreHomeData = new StoreHomeData();
	/**
	 * Size of tempList after the last Processing call; comparing with it tells whether a load
	 * added rows.
	 */
	private int newListSize = 0;
	/**
	 * Index of the row the receiver's count updates apply to; public and static, and this class
	 * never assigns it beyond its initial 0.
	 */
	public static int clickItem = 0;
	/**
	 * Static, so it points at the text view of the most recently created instance.
	 */
	public static TextView loadingTextView = null;
	private Bundle bundle = null;
	private int identify;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreations so loaded messages survive; a later
		// pass only sets hasLoaded.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.msg_listview_layout, null);
			listView = (ListViewForScrollView) rootView
					.findViewById(R.id.msgListView);
			loadingTextView = (TextView) rootView
					.findViewById(R.id.loadingTextView);

		} else {
			hasLoaded = true;
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are read and the first load started only on first creation; the receiver is
		// registered on every pass and unregistered in onDestroy.
		if (!hasLoaded) {
			bundle = getArguments();
			strStoreID = bundle.getString("storeId");
			storeNameStr = bundle.getString("storeName");
			identify = bundle.getInt("StoreHouseIdentify");
			mStoreKeeper_UserID = bundle.getString("storeuserid");
			imagesMixTextAdapter = new ImagesMixTextAdapter(getActivity(),
					mStoreHomeData.storeMessageList, identify,
					mStoreKeeper_UserID);
			listView.setAdapter(imagesMixTextAdapter);
			new LoadingStoreMsg().execute();
		}

		// 动态注册广播(每次加入时注册，onDestroy时注销)
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Commented");// 添加action到过滤器
		intentFilter.addAction("UpdateStoreMsgs");
		intentFilter.addAction("PlacedOrder");
		intentFilter.addAction("RefreshStoreOrder");
		intentFilter.addAction("LoadMoreMsgs");
		getActivity().registerReceiver(mRefreshBroadcastReceiver,
				intentFilter);
	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if (action.equals("Commented")) { // 发布评论后更新界面评论数
				// Counts are read through toString, so a stored String or Integer both parse; the
				// incremented comment count is stored back as a String.
				int commentCount = Integer.valueOf(mStoreHomeData.storeMessageList
						.get(clickItem).get("commentCount").toString());
				String tempStr = String.valueOf(commentCount + 1);
				mStoreHomeData.storeMessageList.get(clickItem).put(
						"commentCount", tempStr);
				listView.Refresh();
			} else if (action.equals("PlacedOrder")) {// 下单后更新界面点餐数
				int orderCount = Integer
						.valueOf(mStoreHomeData.storeMessageList.get(clickItem)
								.get("zonguscount").toString());
				String tempStr = String.valueOf(orderCount + 1);
				mStoreHomeData.storeMessageList.get(clickItem).put(
						"zonguscount", tempStr);
				listView.Refresh();
			} else if (action.equals("UpdateStoreMsgs")) {// 清空资讯列表从page0开始下载
				// Full reload: both lists and both counters are cleared so Processing treats page
				// 0 as new data.
				newListSize = 0;
				mPageNum = 0;
				mStoreHomeData.storeMessageList.clear();
				mStoreHomeData.tempList.clear();
				new LoadingStoreMsg().execute();
			} else if (action.equals("RefreshStoreOrder")) {// 更新界面待处理数
				int orderUnreadCount = Integer
						.valueOf(mStoreHomeData.storeMessageList.get(clickItem)
								.get("weiuscount").toString());
				// The pending count is lowered only while above 0 and is stored back as an
				// Integer.
				if (orderUnreadCount > 0) {
					orderUnreadCount--;
					mStoreHomeData.storeMessageList.get(clickItem).put(
							"weiuscount", orderUnreadCount);
					listView.Refresh();
				}
			} else if (action.equals("LoadMoreMsgs")) {
				new LoadingStoreMsg().execute();
			}
		}
	};

	// 下载商家资讯
	private class LoadingStoreMsg extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Returns -3 without a request when there is no connection, otherwise 0 or -1 from the
			// fetch.
			if (InternetHandler.isConnect(getActivity())) {
				String url = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getStorezhunews";
				String paramStr = "&storeid=" + strStoreID + "&pageNum="
						+ mPageNum;
				boolean isSuccess = GetData.GetStoreMsgsData(getActivity(),
						mStoreHomeData, url, paramStr, storeNameStr);
				return isSuccess ? 0 : -1;
			} else
				return -3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(getActivity(), "网络未连接，请连接网络",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			case -1:
				Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// Any failure clears msgLoading and hides the loading text, so a new load can be
			// triggered.
			if (result != 0) {// 加载失败时可再次上拉加载
				StoreHouseActivity.msgLoading = false;
				loadingTextView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingTextView.setText("正在加载...");
			loadingTextView.setVisibility(View.VISIBLE);
			StoreHouseActivity.msgLoading = true;
		}

	}

	// 下载完数据的处理
	@SuppressWarnings("deprecation")
	void Processing() {
		// Example: newListSize 10 and tempList 15 means the load added rows, so all 15 are copied,
		// mPageNum advances and newListSize becomes 15; an unchanged size reports the last page,
		// or the empty text when both are 0.
		if (newListSize != mStoreHomeData.tempList.size()) {// 第一种情况：有新数据
			newListSize = mStoreHomeData.tempList.size();
			mStoreHomeData.storeMessageList.clear();
			mStoreHomeData.storeMessageList.addAll(mStoreHomeData.tempList);
			if (mPageNum == 0) {
				listView.Refresh();
			}
			mPageNum++;
			imagesMixTextAdapter.notifyDataSetChanged();
			StoreHouseActivity.msgLoading = false;
			loadingTextView.setVisibility(View.INVISIBLE);
			listView.notifyChange();
		} else if (newListSize != 0) {// 第二种情况：加载到一页后，无新数据。已加载到最后一页。
			loadingTextView.setText("最后一页了");
		} else if (newListSize == 0) {// 第三种情况：资讯列表为空。
			String emptyViewStr = "店主还没有发布资讯喔~";
			loadingTextView.setText(emptyViewStr);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
	}
}

/*
 * Home tab for the current region. The view is inflated once and reused. The first
 * onActivityCreated registers a SwitchRegion receiver, wires the entries and lists in Init, and
 * starts LoadHomePage, which fetches the region's data off the UI thread and hands it to
 * Processing to fill four lists. Each onResume refreshes unread counts through LoadUnreadFlag when
 * logged in, storing them in MainApplication before ShowUnreadFlag draws the badges. List headers
 * switch TabHostActivity to tab 2 and leave the chosen list in the static fields.
 */
package cn.selnelin.mygod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.HeadLinesAdapter;
import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.adapter.MyCouponListAdapter;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.MyListView;
import cn.selnelin.zone.MyGridView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页-碎片类：当前小区的社区服务入口、头条要闻、商品推荐、优惠助手、商家资讯
 */
public class HomePageFragment extends SherlockFragment implements OnClickListener {
	/** 点击了首页列表的头部，购物页据此打开对应的列表 */
	public static boolean isClickListViewHeader = false;
	/** 点击的是哪个列表：0商家，1优惠券，2资讯 */
	public static int whichListView = 0;

	/**
	 * Kept across onCreateView calls, so the lists and their data are not rebuilt when the tab is
	 * shown again.
	 */
	private View rootView; // 缓存Fragment view
	/**
	 * Set when onCreateView finds rootView already built; onActivityCreated then skips Init and
	 * the reload.
	 */
	private boolean hasLoaded = false;
	/**
	 * Non-null once the receiver is registered, so one instance registers it at most once.
	 */
	private IntentFilter intentFilter = null;
	/**
	 * Shared by the click handlers; each handler builds a new Intent before starting it.
	 */
	private Intent intent = null;
	/**
	 * Region read by the last LoadHomePage in onPreExecute, default 1; passed to the notice,
	 * service and traffic entries.
	 */
	private int mRegionID = 1;

	private TextView regionNameTextView = null;
	private TextView noticeUnreadTextView = null;
	private TextView billUnreadTextView = null;
	private TextView serviceUnreadTextView = null;
	private TextView inviteUnreadTextView = null;

	/**
	 * These lists back the adapters; Processing refills them in place rather than replacing them,
	 * so the adapters keep valid references.
	 */
	private List<HashMap<String, Object>> headLinesList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> goodsList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> couponsList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> msgsList = new ArrayList<HashMap<String, Object>>();
	private HeadLinesAdapter headLinesAdapter;
	private MyAdapter goodsAdapter;
	private MyCouponListAdapter couponsAdapter;
	private MyAdapter msgsAdapter;

	/** 切换小区后重新加载首页 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A reload reads NowRegionID and the saved home URL again, picking up the newly chosen
			// region.
			if (intent.getAction().equals("SwitchRegion")) {
				new LoadHomePage().execute();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call inflates the view; later calls reuse it and mark the data as already
		// loaded.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.homepage_fragment_layout, null);
		} else {
			hasLoaded = true;
		}
		// The cached view may still be attached to its old container; Android throws when a view
		// with a parent is added again, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("SwitchRegion");
			getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		}
		// Init must run before LoadHomePage, because Processing uses the adapters and text views
		// set up there.
		if (!hasLoaded) {
			Init();
			new LoadHomePage().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 未读标记（公告、账单、客服、贴吧、我的），登录后才有
		if (SharedPreferencesHandler.getBoolean(getActivity(), "LonInState", false)) {
			new LoadUnreadFlag().execute();
		} else {
			((MainApplication) getActivity().getApplication()).SetUnreadFlagHashMap(new HashMap<String, Integer>());
			ShowUnreadFlag();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onActivityCreated.
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
	}

	private void Init() {
		regionNameTextView = (TextView) rootView.findViewById(R.id.homeRegionNameTextView);
		noticeUnreadTextView = (TextView) rootView.findViewById(R.id.noticeUnreadTextView);
		billUnreadTextView = (TextView) rootView.findViewById(R.id.billUnreadTextView);
		serviceUnreadTextView = (TextView) rootView.findViewById(R.id.serviceUnreadTextView);
		inviteUnreadTextView = (TextView) rootView.findViewById(R.id.inviteUnreadTextView);

		int[] clickIDs = { R.id.noticeEntryTextView, R.id.billEntryTextView,
				R.id.maintainEntryTextView, R.id.serviceEntryTextView,
				R.id.phoneEntryTextView, R.id.trafficEntryTextView,
				R.id.myInviteEntryTextView, R.id.marketEntryTextView, R.id.goodsHeaderTextView,
				R.id.couponsHeaderTextView, R.id.newsHeaderTextView };
		// All eleven views share this fragment's onClick, which switches on the view id.
		for (int id : clickIDs)
			rootView.findViewById(id).setOnClickListener(this);

		MyListView headLinesListView = (MyListView) rootView.findViewById(R.id.headLinesListView);
		headLinesAdapter = new HeadLinesAdapter(getActivity(), headLinesList);
		headLinesListView.setAdapter(headLinesAdapter);
		headLinesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes headLinesList directly; type 1 opens the notice, and any
				// other type opens the post, with ID parsed as an int.
				HashMap<String, Object> hashMap = headLinesList.get(position);
				// 1 公告，2 帖子
				if (Integer.valueOf(hashMap.get("type").toString()) == 1) {
					intent = new Intent(getActivity(), NoticeInfoActivity.class);
					intent.putExtra("noticeID", hashMap.get("ID").toString());
					intent.putExtra("noticeTitle", hashMap.get("content").toString());
				} else {
					intent = new Intent(getActivity(), InviteInfoActivity.class);
					intent.putExtra("tieid", Integer.valueOf(hashMap.get("ID").toString()));
				}
				startActivity(intent);
			}
		});

		MyGridView goodsGridView = (MyGridView) rootView.findViewById(R.id.goodsGridView);
		// Keys map to view ids by position: goodsThumb to the image and goodsPrice to the price
		// text.
		goodsAdapter = new MyAdapter(getActivity(), goodsList, R.layout.homepage_goodsgridview_item_layout,
				new String[] { "goodsThumb", "goodsPrice" },
				new int[] { R.id.homepageGoodsImageView, R.id.homePageGoodsPriceTextView });
		goodsGridView.setAdapter(goodsAdapter);
		goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(getActivity(), GoodsInfoActivity.class);
				intent.putExtra("goodsID", goodsList.get(position).get("goodsID").toString());
				startActivity(intent);
			}
		});

		MyListView couponsListView = (MyListView) rootView.findViewById(R.id.couponsListView);
		couponsAdapter = new MyCouponListAdapter(getActivity(), couponsList, 1);
		couponsListView.setAdapter(couponsAdapter);
		couponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> hashMap = couponsList.get(position);
				intent = new Intent(getActivity(), CouponInfoActivity.class);
				intent.putExtra("opener", 1);
				intent.putExtra("couponsid", hashMap.get("couponsid").toString());
				intent.putExtra("storeName", hashMap.get("storename").toString());
				intent.putExtra("couponstitle", hashMap.get("couponstitle").toString());
				intent.putExtra("couponsdue", hashMap.get("couponsdue").toString());
				intent.putExtra("couponsnumber", hashMap.get("couponsnumber").toString());
				// couponsstyle is passed as an int, so a non-numeric value throws
				// NumberFormatException here.
				intent.putExtra("couponsstyle", Integer.valueOf(hashMap.get("couponsstyle").toString()));
				startActivity(intent);
			}
		});

		MyListView newsListView = (MyListView) rootView.findViewById(R.id.newsListView);
		// The four keys feed the thumbnail, store name, content and time views, in that order.
		msgsAdapter = new MyAdapter(getActivity(), msgsList, R.layout.homepage_news_item_layout,
				new String[] { "newsThumb", "storename", "newContent", "addtime" },
				new int[] { R.id.homeNewsImageView, R.id.homeNewsStoreNameTextView,
						R.id.homeNewsContentTextView, R.id.homeNewsTimeTextView });
		newsListView.setAdapter(msgsAdapter);
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> hashMap = msgsList.get(position);
				intent = new Intent(getActivity(), StoreHouseActivity.class);
				intent.putExtra("storeName", hashMap.get("storename").toString());
				intent.putExtra("storeId", hashMap.get("storeid").toString());
				intent.putExtra("StoreHouseIdentify", 1);
				intent.putExtra("storeuserid", hashMap.get("storeuserid").toString());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.noticeEntryTextView:
			intent = new Intent(getActivity(), NoticeActivity.class);
			// Uses the region from the last home load, not a fresh read of NowRegionID.
			intent.putExtra("regionId", mRegionID);
			startActivity(intent);
			break;
		case R.id.billEntryTextView:
			// The bill, maintenance, service and my-posts entries require a login; otherwise
			// IsLogin redirects to LoginActivity and the entry does nothing.
			if (IsLogin())
				startActivity(new Intent(getActivity(), MonthBillActivity.class));
			break;
		case R.id.maintainEntryTextView:
			if (IsLogin())
				startActivity(new Intent(getActivity(), MaintainServiceActivity.class));
			break;
		case R.id.serviceEntryTextView:
			if (IsLogin()) {
				intent = new Intent(getActivity(), BSCActivity.class);
				intent.putExtra("regionId", mRegionID);
				startActivity(intent);
			}
			break;
		case R.id.phoneEntryTextView:
			startActivity(new Intent(getActivity(), PhoneCategoryActivity.class));
			break;
		case R.id.trafficEntryTextView:
			intent = new Intent(getActivity(), TrafficActivity.class);
			// For example, region 3 gives SERVER_URL + ...port?act=traffic&regionid=3.
			intent.putExtra("trafficURL", InternetHandler.SERVER_URL
					+ "haoapp/index.php/Interface/port?act=traffic&regionid=" + mRegionID);
			startActivity(intent);
			break;
		case R.id.myInviteEntryTextView:
			if (IsLogin()) {
				// Comes from the counts LoadUnreadFlag stored; the key is missing before the first
				// successful load, hence the 0 fallback.
				Integer zcount = ((MainApplication) getActivity().getApplication())
						.GetUnreadFlagHashMap().get("zcount");
				intent = new Intent(getActivity(), MyInviteInfoActivity.class);
				intent.putExtra("zcount", zcount == null ? 0 : zcount);
				startActivity(intent);
			}
			break;
		case R.id.marketEntryTextView:
			startActivity(new Intent(getActivity(), MarketActivity.class));
			break;
		case R.id.goodsHeaderTextView:
			// Header codes follow whichListView: goods 0, coupons 1, news 2.
			ShowShoppingList(0);
			break;
		case R.id.couponsHeaderTextView:
			ShowShoppingList(1);
			break;
		case R.id.newsHeaderTextView:
			ShowShoppingList(2);
			break;
		}
	}

	/** 未登录时提示并打开登录页 */
	private boolean IsLogin() {
		// Returns true only when a login is stored; otherwise it shows a toast and opens
		// LoginActivity, so callers only need to skip their action.
		if (SharedPreferencesHandler.getBoolean(getActivity(), "LonInState", false))
			return true;
		Toast.makeText(getActivity(), "请先进行登录", Toast.LENGTH_SHORT).show();
		startActivity(new Intent(getActivity(), LoginActivity.class));
		return false;
	}

	/** 到购物页，打开商家、优惠券或资讯列表 */
	private void ShowShoppingList(int which) {
		// The statics are set before the tab switch, so they already hold the choice when the
		// shopping page appears.
		isClickListViewHeader = true;
		whichListView = which;
		TabHostActivity.mTabHost.setCurrentTab(2);
	}

	/**
	 * Runs on the UI thread from onPostExecute: it copies into the existing lists, notifies each
	 * adapter, then starts image loads keyed by image, goodsThumb, couponsthumb and newsThumb.
	 */
	private void Processing(MyRegion myRegion) {
		regionNameTextView.setText(myRegion.regionname);
		headLinesList.clear();
		headLinesList.addAll(myRegion.headLinesList);
		goodsList.clear();
		goodsList.addAll(myRegion.goodsList);
		couponsList.clear();
		couponsList.addAll(myRegion.couponsList);
		msgsList.clear();
		msgsList.addAll(myRegion.msgsList);
		headLinesAdapter.notifyDataSetChanged();
		goodsAdapter.notifyDataSetChanged();
		couponsAdapter.notifyDataSetChanged();
		msgsAdapter.notifyDataSetChanged();

		MyAdapter.LoadImages(headLinesList, 0, "image", headLinesAdapter, 0);
		MyAdapter.LoadImages(goodsList, 0, "goodsThumb", goodsAdapter, 0);
		MyAdapter.LoadImages(couponsList, 0, "couponsthumb", couponsAdapter, 0);
		MyAdapter.LoadImages(msgsList, 0, "newsThumb", msgsAdapter, 0);
	}

	private void ShowUnreadFlag() {
		// A key missing from the stored map passes null to ShowCount, which hides that badge.
		HashMap<String, Integer> flagHashMap = ((MainApplication) getActivity().getApplication()).GetUnreadFlagHashMap();
		ShowCount(noticeUnreadTextView, flagHashMap.get("gonggaoviewcount"));
		ShowCount(billUnreadTextView, flagHashMap.get("zhangdanviewcount"));
		ShowCount(serviceUnreadTextView, flagHashMap.get("xitongviewcount"));
		ShowCount(inviteUnreadTextView, flagHashMap.get("zcount"));
		// 贴吧有新回复、我的有新内容时，标签换成有新消息的背景
		if (flagHashMap.containsKey("zcount") && flagHashMap.get("zcount") > 0)
			TabHostActivity.mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tabhost_bg_new);
		// Tab 1 and tab 3 get the new-message background only when zcount or wodecount is
		// positive.
		if (flagHashMap.containsKey("wodecount") && flagHashMap.get("wodecount") > 0)
			TabHostActivity.mTabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tabhost_bg_new);
	}

	private void ShowCount(TextView textView, Integer count) {
		// Null or zero hides the badge; e.g. a count of 5 shows "5".
		if (count != null && count > 0) {
			textView.setText(String.valueOf(count));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/** 加载当前小区的首页数据 */
	private class LoadHomePage extends AsyncTask<Object, Object, Integer> {
		/**
		 * Each load uses a fresh task and MyRegion, so a reload never mixes its data with an
		 * earlier one.
		 */
		private MyRegion myRegion = new MyRegion();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the UI thread before the background work; doInBackground builds its fallback
			// URL from it.
			mRegionID = SharedPreferencesHandler.getInt(getActivity(), "NowRegionID", 1);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes: -3 no network, -1 empty region name in the reply, 0 success;
			// onPostExecute shows a toast for the first two.
			if (!InternetHandler.isConnect(getActivity())) {
				return -3;
			}
			String url = SharedPreferencesHandler.getString(getActivity(), "FragmentCommUrl",
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shouyezong&Regionid=" + mRegionID);
			// UserID is empty when not logged in, which gives "&userid=".
			String paramStr = "&userid=" + SharedPreferencesHandler.getString(getActivity(), "UserID", "");
			GetData.GetHomePageData(getActivity(), myRegion, url, paramStr);
			// An empty regionname is taken as a failed load.
			return myRegion.regionname.length() > 0 ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(getActivity(), "网络未连接，无法加载首页", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(getActivity(), "加载首页失败", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing(myRegion);
				break;
			}
		}
	}

	/** 加载未读标记，存入MainApplication（贴吧页读取 zcount） */
	private class LoadUnreadFlag extends AsyncTask<Object, Object, Integer> {
		/**
		 * Filled in the background and handed to MainApplication only on success, so a failed
		 * request keeps the previous counts.
		 */
		private HashMap<String, Integer> flagHashMap = new HashMap<String, Integer>();

		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(getActivity())) {
				return -3;
			}
			String paramStr = "&userid=" + SharedPreferencesHandler.getString(getActivity(), "UserID", "")
					+ "&regionid=" + SharedPreferencesHandler.getInt(getActivity(), "NowRegionID", 1);
			// GetHomePageUnreadFlag's boolean result maps to 0 or -1.
			return GetData.GetHomePageUnreadFlag(getActivity(), flagHashMap,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getweiducount",
					paramStr) ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On -3 or -1 nothing is stored and the badges stay as they were.
			if (result == 0) {
				((MainApplication) getActivity().getApplication()).SetUnreadFlagHashMap(flagHashMap);
				ShowUnreadFlag();
			}
		}
	}
}

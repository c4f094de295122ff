/*
 * Shows one store's coupons as a paged list. Each LoadStoreCoupons fetch requests page mPageNum
 * into tempList, and Processing treats tempList as every row fetched so far. When tempList holds
 * more rows than lastListSize, Processing copies them into list, loads images for the new rows
 * only and advances the page. Broadcasts trigger load-more, a reload from page 0, or marking the
 * last clicked coupon as ended. The static StoreHouseActivity.couponLoading is set while a fetch
 * runs. The inflated root view is kept across view recreation, so data is not reloaded.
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
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.adapter.MyCouponListAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 商户主页中店铺的优惠券 */
public class StoreCouponsFragment extends Fragment {
	/**
	 * Kept across onCreateView calls so the list and its data survive when the fragment's view is
	 * recreated.
	 */
	private View rootView;
	/**
	 * Set when onCreateView reuses rootView. onActivityCreated then skips reading the arguments
	 * and the first load.
	 */
	private boolean hasLoaded = false;
	private MyListView listView = null;
	private TextView loadingTextView = null;
	private MyCouponListAdapter adapter = null;

	/**
	 * list backs the adapter. It is only replaced from tempList inside Processing.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	// 临时List,如果本页数据数量和上一页相同时，则表明刷新到头了
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

	/**
	 * The page to request next, starting at 0. It advances only after a fetch has grown the row
	 * count.
	 */
	private int mPageNum = 0;
	/**
	 * Number of rows already shown and imaged. Processing compares against it to detect new rows,
	 * and InitImages starts loading images at this index.
	 */
	private int lastListSize = 0;
	/**
	 * Position of the last tapped row, used by the FinishMyStoreCoupon broadcast. -1 means no row
	 * has been tapped.
	 */
	private int lastClickItem = -1;
	private String strStoreID = "";
	private String storeNameStr = "";
	/**
	 * 0 opens coupons as the store owner. Any other value opens them as a customer.
	 */
	private int identify;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call inflates the layout and finds the views. Later calls reuse them and only
		// set hasLoaded.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.storecoupon_fragment_layout, null);
			// 店铺的优惠券不用筛选
			rootView.findViewById(R.id.spinnersView).setVisibility(View.GONE);
			listView = (MyListView) rootView.findViewById(R.id.couponFragmentListView);
			loadingTextView = (TextView) rootView.findViewById(R.id.loadingTextView);
		} else {
			hasLoaded = true;
		}
		// A view can have only one parent, so it is detached from the old container before being
		// returned for the new one.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 显示时接收加载更多、发布、下架的广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("LoadMoreCoupon");
		intentFilter.addAction("RefreshMyStoreCoupon");
		intentFilter.addAction("FinishMyStoreCoupon");
		// The receiver is registered on every call, including the hasLoaded path, and
		// onDestroyView unregisters it, so each registration is paired.
		getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		if (hasLoaded)
			return;

		Bundle bundle = getArguments();
		strStoreID = bundle.getString("storeId");
		storeNameStr = bundle.getString("storeName");
		identify = bundle.getInt("StoreHouseIdentify");

		adapter = new MyCouponListAdapter(getActivity(), list, 0);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				lastClickItem = position;
				// 店主打开为店铺优惠券(0)，顾客打开为领取(1)
				Intent intent = new Intent(getActivity(), CouponInfoActivity.class);
				intent.putExtra("opener", identify == 0 ? 0 : 1);
				intent.putExtra("couponsid", list.get(position).get("couponsid").toString());
				intent.putExtra("storeName", storeNameStr);
				intent.putExtra("couponstitle", list.get(position).get("couponstitle").toString());
				intent.putExtra("couponsdue", list.get(position).get("couponsdue").toString());
				intent.putExtra("couponsnumber", list.get(position).get("couponsnumber").toString());
				// couponsstyle is passed as an int, parsed from whatever the row holds.
				intent.putExtra("couponsstyle", Integer.valueOf(list.get(position).get("couponsstyle").toString()));
				getActivity().startActivity(intent);
			}
		});

		new LoadStoreCoupons().execute();
	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("LoadMoreCoupon")) {// 加载更多
				new LoadStoreCoupons().execute();
			} else if (action.equals("RefreshMyStoreCoupon")) {// 发布优惠券后从第0页重新加载
				// All paging state is reset together. If tempList were left alone, old rows would
				// count toward the next size comparison in Processing.
				tempList.clear();
				list.clear();
				adapter.notifyDataSetChanged();
				lastListSize = 0;
				mPageNum = 0;
				new LoadStoreCoupons().execute();
			} else if (action.equals("FinishMyStoreCoupon")) {// 下架后标记为已结束
				// The bounds check covers a list that shrank or was reset after the tap. It is a
				// local change only, and the adapter redraws the row.
				if (lastClickItem >= 0 && lastClickItem < list.size()) {
					list.get(lastClickItem).put("couponsstyle", 0);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private void Processing() {
		// Example: with lastListSize 10, a tempList of 20 rows shows all 20, loads images from
		// index 10 and moves to the next page. A tempList of 10 rows hits the "last page" branch.
		if (tempList.size() > lastListSize) {
			list.clear();
			list.addAll(tempList);
			InitImages();
			mPageNum++;
			loadingTextView.setVisibility(View.INVISIBLE);
			StoreHouseActivity.couponLoading = false;
		} else if (lastListSize != 0) {
			loadingTextView.setText("最后一页了");
		} else {
			loadingTextView.setText("店主还没有发布优惠券喔~");
		}
	}

	/** 异步加载优惠券图片 */
	private void InitImages() {
		// Images load from index lastListSize, so only the new rows are fetched. lastListSize is
		// updated only afterwards, because LoadImages needs the old value.
		MyAdapter.LoadImages(list, lastListSize, "couponsthumb", adapter, R.drawable.region_logo_bg);
		adapter.notifyDataSetChanged();
		lastListSize = list.size();
	}

	private class LoadStoreCoupons extends AsyncTask<Object, Object, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingTextView.setText("正在加载...");
			loadingTextView.setVisibility(View.VISIBLE);
			// Set before the fetch starts. On success it is cleared in Processing, and on failure
			// in onPostExecute.
			StoreHouseActivity.couponLoading = true;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(getActivity()))
				return -3;
			// The page number comes from mPageNum at the moment the fetch runs, so a load-more
			// after a success asks for the next page.
			String paramStr = "&storeid=" + strStoreID + "&pageNum=" + mPageNum;
			return GetData.GetMyCouponsListData(getActivity(), tempList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=storecouponslist", paramStr) ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(getActivity(), "网络未连接，无法加载优惠券", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			}
			// Any non-zero result clears the flag and hides the text, so another pull can retry. A
			// result of 0 leaves that to Processing.
			if (result != 0) {// 加载失败时可再次上拉加载
				StoreHouseActivity.couponLoading = false;
				loadingTextView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
	}
}

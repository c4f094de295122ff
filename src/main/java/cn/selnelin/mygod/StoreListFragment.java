/*
 * Shows a paged, filterable list of stores: three spinners pick a parent label, a child label
 * under it and a sort order, and each choice feeds the query sent by the LoadStoreList task. Loads
 * are started from Init, RefreshData or the broadcast receiver, and Process copies the accumulated
 * rows in tempList into contentList, which the list adapter displays. Each refresh swaps in a new
 * tempList, so a load begun before it drops its result when it finishes. The static
 * ShoppingFragment.shoppingFragmentStoreLoading flag is set while a load runs and cleared when new
 * rows are shown or the load fails.
 */
package cn.selnelin.mygod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.TextView;

import cn.selnelin.adapter.StoreListFragmentAdapter;
import cn.selnelin.adapter.StoreSpinnerAdapter;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.utils.CommonOperate;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.ListViewForScrollView;
import cn.selnelin.view.ListViewForScrollView.MyOnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import cn.selnelin.internet.InternetHandler;

public class StoreListFragment extends Fragment {

	private View rootView;
	/**
	 * Set when onCreateView finds the cached rootView, so onActivityCreated knows the spinners,
	 * adapters and listeners already exist and only re-registers the receiver.
	 */
	private boolean hasLoaded = false;
	private ListViewForScrollView listView = null;
	private Spinner spinner0 = null, spinner1 = null, spinner2 = null;
	private StoreSpinnerAdapter simpleAdapter0 = null, simpleAdapter1 = null,
			simpleAdapter2 = null;
	/**
	 * Rows shown by the list adapter; the adapter keeps this same list object, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	private List<HashMap<String, Object>> contentList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows gathered by loads; replaced with a new list on every refresh, which lets LoadStoreList
	 * tell a stale load from a current one by comparing references.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private StoreListFragmentAdapter adapter = null;
	/**
	 * Size of tempList after the previous Process call, used to tell whether the latest load added
	 * any rows.
	 */
	private int lastListSize = 0;
	/**
	 * Page index sent with the next request; it advances only when a load adds rows and is reset
	 * to 0 on refresh.
	 */
	private int mPageNum = 0;
	private View spinnersView = null;
	private IntentFilter intentFilter = null;
	private TextView loadingTextView = null;

	/**
	 * Filter values sent as style, type and smart in the request; they stay 0 until a spinner
	 * selection sets them.
	 */
	private int parentLableID = 0;
	private int childLableID = 0;
	private int sortID = 0;

	/**
	 * Index of the chosen parent label, needed by spinner1's listener to find the child list its
	 * position belongs to.
	 */
	private int parentSpinnerPos = 0;

	/**
	 * Set after the first load ends, with or without success; until then spinner selections only
	 * record IDs and do not start a reload.
	 */
	private boolean isFirstLoadFinish = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreations so the list, spinners and loaded rows
		// survive; a later pass only sets hasLoaded.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.msg_listview_layout, container,
					false);
			spinnersView = rootView.findViewById(R.id.spinnersView);
			spinnersView.setVisibility(View.VISIBLE);

			spinner0 = (Spinner) rootView.findViewById(R.id.sortSpinner0);
			spinner1 = (Spinner) rootView.findViewById(R.id.sortSpinner1);
			spinner2 = (Spinner) rootView.findViewById(R.id.sortSpinner2);
			listView = (ListViewForScrollView) rootView
					.findViewById(R.id.msgListView);

			loadingTextView = (TextView) rootView
					.findViewById(R.id.loadingTextView);
		} else {
			hasLoaded = true;
		}
		// A cached view may still be attached to its previous container, and Android refuses to
		// add a view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On first creation everything is built and the first load starts; on later passes only
		// the receiver, unregistered in onDestroy, is registered again.
		if (!hasLoaded) {
			Init();
			Listen();
		} else {// 再次显示时重新注册广播（onDestroy时注销了）
			getActivity().registerReceiver(mRefreshBroadcastReceiver,
					intentFilter);
		}
	}

	private void Init() {
		if (intentFilter == null) {// 如果过滤器尚未实例化则进行实例化
			intentFilter = new IntentFilter();// 实例化
			intentFilter.addAction("LoadMoreStoreForShoppingFragment");// 添加action到过滤器
			intentFilter.addAction("storeListFragment");// 添加action到过滤器
			getActivity().registerReceiver(mRefreshBroadcastReceiver,
					intentFilter);// 用过滤器进行注册
		}
		// The adapter wraps contentList itself, so later changes to that list appear after
		// notifyChange or Refresh.
		adapter = new StoreListFragmentAdapter(getActivity(), contentList);
		listView.setAdapter(adapter);
		listView.notifyChange();

		simpleAdapter0 = new StoreSpinnerAdapter(
				getActivity(),
				((MainApplication) getActivity().getApplication())
						.GetStoreParentLableList(),
				R.layout.spinner_item_layout, new String[] { "parentLableName" },
				new int[] { R.id.text }, 0);

		// The child spinner starts with the children of the first parent label and the sort
		// spinner with the first sort list, matching the initial parent position of 0.
		simpleAdapter1 = new StoreSpinnerAdapter(
				getActivity(),
				((MainApplication) getActivity()
						.getApplication()).GetStoreLableList().get(0).itemList,
				R.layout.spinner_item_layout,
				new String[] { "childLableName" }, new int[] { R.id.text }, 1);
		simpleAdapter2 = new StoreSpinnerAdapter(
				getActivity(),
				((MainApplication) getActivity().getApplication())
						.GetSortLableList().get(0), R.layout.spinner_item_layout,
				new String[] { "sortName" }, new int[] { R.id.text }, 2);

		spinner0.setPrompt("哈哈");
		spinner0.setAdapter(simpleAdapter0);
		spinner1.setAdapter(simpleAdapter1);
		spinner2.setAdapter(simpleAdapter2);

		// First page load with all IDs at 0; selection callbacks that arrive before it ends only
		// update IDs, because isFirstLoadFinish is still false.
		new LoadStoreList().execute();
	}

	/**
	 * Discards everything loaded and starts again from page 0 with the current filter IDs.
	 */
	private void RefreshData() {
		tempList = new ArrayList<HashMap<String, Object>>();// 换新的列表，刷新前开始的加载作废
		contentList.clear();
		listView.Refresh();
		lastListSize = 0;
		mPageNum = 0;
		new LoadStoreList().execute();
	}

	private void Listen() {
		spinner0.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a parent resets childLableID to that parent's first child and rebuilds
				// spinner1 with its children; this listener does not call RefreshData itself.
				parentSpinnerPos = position;
				parentLableID = Integer.valueOf(((MainApplication) getActivity()
						.getApplication()).GetStoreParentLableList()
						.get(position).get("parentLableID").toString());
				childLableID = Integer.valueOf(((MainApplication) getActivity()
						.getApplication()).GetStoreLableList().get(position).itemList
						.get(0).get("childLableID").toString());

				simpleAdapter1 = new StoreSpinnerAdapter(
						getActivity(),
						((MainApplication) getActivity()
								.getApplication()).GetStoreLableList().get(
								position).itemList,
						R.layout.spinner_item_layout,
						new String[] { "childLableName" },
						new int[] { R.id.text }, 1);
				spinner1.setAdapter(simpleAdapter1);
				spinner1.setSelection(0, true);
				spinner0.setPrompt("哈哈");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Looks up the child ID in the child list of the parent chosen in spinner0.
				childLableID = Integer
						.valueOf(((MainApplication) getActivity()
								.getApplication()).GetStoreLableList().get(
								parentSpinnerPos).itemList.get(position)
								.get("childLableID").toString());
				if (isFirstLoadFinish) {
					RefreshData();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Sort options are always read from the first sort list, indexed by the chosen
				// position.
				sortID = Integer.valueOf(((MainApplication) getActivity()
						.getApplication()).GetSortLableList().get(0)
						.get(position).get("sortID").toString());
				if (isFirstLoadFinish) {
					RefreshData();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		listView.setOnItemClickListener(new MyOnItemClickListener() {

			@Override
			public void onItemClick(ViewGroup parent, View view,
					int position, Object o) {
				// The storetype value decides the action: 0 opens the store page, 1 dials the
				// store and reports the call to the server, 2 opens its url in a web view; any
				// other value does nothing.
				String strStoreType = contentList.get(position).get("storetype")
						.toString();
				if (strStoreType.equals("0")) {
					Intent intent = new Intent(getActivity(),
							StoreHouseActivity.class);
					intent.putExtra("storeName",
							contentList.get(position).get("storename")
									.toString());
					intent.putExtra("storeId", contentList.get(position)
							.get("storeid").toString());
					intent.putExtra("StoreHouseIdentify", 1);
					if (contentList.get(position).containsKey("storeuserid")
							&& contentList.get(position).get("storeuserid") != null) {
						intent.putExtra("storeuserid",
								contentList.get(position).get("storeuserid")
										.toString());
					} else {
						// A missing or null storeuserid is passed on as -1.
						intent.putExtra("storeuserid", "-1");
					}
					getActivity().startActivity(intent);
				} else if (strStoreType.equals("1")) {
					if (contentList.get(position).containsKey("tel")) {
						CommonOperate.startThePhone(
								getActivity(),
								contentList.get(position).get("tel").toString());
						// The call is reported only when a tel value exists, right after the
						// dialer is started; the response goes into a StringBuilder that is not
						// kept.
						PostData1 postData = new PostData1(
								InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=addcallnumber",
								new String[] { "storeid" },
								new String[] { contentList.get(position)
										.get("storeid").toString() });
						postData.postBringString(new StringBuilder());
					}
				} else if (strStoreType.equals("2")) {
					Intent intent = new Intent(getActivity(),
							WebviewActivity.class);
					intent.putExtra("weidianShare", true);
					intent.putExtra("url", contentList.get(position)
							.get("url").toString());
					if (contentList.get(position).containsKey("shareImage")
							&& contentList.get(position).get("shareImage") != null) {
						intent.putExtra("shareImage", contentList
								.get(position).get("shareImage").toString());
					}
					intent.putExtra("title", contentList.get(position)
							.get("storename").toString());
					getActivity().startActivity(intent);
				}
			}
		});
	}

	/**
	 * Loads one page with the filter IDs and page number read when doInBackground runs, and hands
	 * the result to Process only if no refresh happened meanwhile.
	 */
	private class LoadStoreList extends AsyncTask<Object, Object, Integer> {
		/**
		 * Captured when the task is created, so after a refresh replaces tempList this task still
		 * refers to the old list.
		 */
		private List<HashMap<String, Object>> taskList = tempList;// 本次加载填入的列表

		@Override
		protected Integer doInBackground(Object... params) {
			String paramStr = "&Regionid="
					+ SharedPreferencesHandler.getInt(getActivity(),
							"NowRegionID") + "&style=" + parentLableID + "&type="
					+ childLableID + "&smart=" + sortID + "&pageNum="
					+ mPageNum;
			boolean isSuccess = GetData.GetShoppingStoreData(getActivity(),
					taskList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getstorelist",
					paramStr);
			// The fetch's boolean becomes 0 for success and -1 for failure, the codes
			// onPostExecute switches on.
			return isSuccess ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (taskList != tempList) {// 刷新前开始的加载，结果不要
				return;
			}
			switch (result) {
			case 0:
				Process();
				break;
			default:// 加载失败：提示，并可再次上拉加载
				loadingTextView.setText("加载失败，请检查网络");
				ShoppingFragment.shoppingFragmentStoreLoading = false;
				break;
			}
			// Set even after a failure, so spinner changes start reloads from then on.
			isFirstLoadFinish = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Marks a load as running for ShoppingFragment; new rows in Process or a failed load
			// clear it.
			ShoppingFragment.shoppingFragmentStoreLoading = true;
			loadingTextView.setText("正在加载...");
			loadingTextView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Example: lastListSize 20 and tempList now 30 means the load added rows, so contentList is
	 * refilled with all 30, mPageNum goes up and lastListSize becomes 30; if a later load leaves
	 * it at 30 the last-page text is shown and mPageNum stays, while a size of 0 after a reset
	 * shows the no-match text.
	 */
	private void Process() {
		if (lastListSize != tempList.size()) {
			if (mPageNum == 0) {
				listView.Refresh();
			}

			contentList.clear();
			contentList.addAll(tempList);

			mPageNum++;
			loadingTextView.setVisibility(View.GONE);
			listView.notifyChange();
			ShoppingFragment.shoppingFragmentStoreLoading = false;// 界面listview刷新完毕才能接受新的请求
		} else {
			// In this branch the loading flag stays set and the loading text stays visible with
			// its message.
			if (lastListSize != 0) {
				loadingTextView.setText("最后一页了");
			} else if (lastListSize == 0) {
				if (mPageNum == 0) {
					listView.Refresh();
				}
				loadingTextView.setText("未筛选到相关条件的店铺");
			}
		}

		lastListSize = tempList.size();

	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			// Loads the next page with the current mPageNum and filters, without resetting
			// anything.
			if (action.equals("LoadMoreStoreForShoppingFragment")) {
				new LoadStoreList().execute();
			} else if (action.equals("storeListFragment")) {
				// Performs the same reset as RefreshData; the new tempList makes any load still
				// running drop its result.
				lastListSize = 0;
				contentList.clear();
				tempList = new ArrayList<HashMap<String, Object>>();// 换新的列表，刷新前开始的加载作废
				mPageNum = 0;
				listView.Refresh();
				new LoadStoreList().execute();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in Init or onActivityCreated; the next onActivityCreated
		// registers it again.
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);// 注销广播
	}
}

/*
 * Shows store coupons in a paged list, filtered by three spinners: parent label, child label and
 * sort order. LoadMyCoupons builds a query from the filter IDs and mPageNum and fills tempList in
 * the background. Its result is dropped if a refresh has since replaced tempList. Otherwise
 * Processing copies tempList into list, starts thumbnail downloads for the new rows and advances
 * the page. Spinner changes and the "couponFragmentForShopping" broadcast reset list, tempList,
 * lastListSize and mPageNum and load again, while "LoadMoreCouponForShoppingFragment" loads the
 * next page. The static ShoppingFragment.shoppingFragmentCouponLoading flag is set when a load
 * starts and cleared when a load fails or adds rows.
 */
package cn.selnelin.mygod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.selnelin.adapter.MyCouponListAdapter;
import cn.selnelin.adapter.StoreSpinnerAdapter;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CouponFragmentForShopping extends Fragment {
		
	/**
	 * Set when onCreateView reuses the cached rootView; onActivityCreated then only re-registers
	 * the receiver and skips all setup.
	 */
	private boolean hasLoaded = false;//是否已经加载数据
	
	private MyListView listView = null;//点类list控件
	private MyCouponListAdapter adapter = null;//适配器
	
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();//数据list
	
	//临时List,如果本页数据数量和上一页相同时，则表明刷新到头了
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Sent as pageNum and incremented only when a load adds rows, so a failed page is requested
	 * again next time.
	 */
	private int mPageNum = 0;//加载页码
	
	/**
	 * Rows already handed to InitImages, which starts at this index. Example: the first page gives
	 * 10 rows, so the value becomes 10; the next load grows tempList to 18, so images 10..17 are
	 * fetched and the value becomes 18.
	 */
	private int lastListSize = 0;//上次加载前List的大小
	
	private TextView emptyView = null;//列表空视图控件
	
	private IntentFilter intentFilter = null;//意图过滤器
	
	//由谁调用启动的标识
	private int mOpener = -1;
	
	//最后点击的Item
	private int lastClickItem = -1;
	
	private Intent intent = null;//意图
	
	private View rootView;//根View
	
	private TextView loadingTextView = null;//加载提示
	
	//下拉框
	private Spinner spinner0 = null;
	private Spinner spinner1 = null;
	private Spinner spinner2 = null;
	
	//下拉框适配器
	private StoreSpinnerAdapter simpleAdapter0 = null;
	private StoreSpinnerAdapter simpleAdapter1 = null;
	private StoreSpinnerAdapter simpleAdapter2 = null;
	
	//布局
	private View spinnersView = null;
	
	//父级Lable的ID，二级Lable的ID
	private int parentLableID = 0;
	private int childLableID = 0;
	
	//排序的ID
	private int sortID = 0;
	
	//父级Lable在List中的位置，用于处理子级Lable改变
	private int parentSpinnerPos = 0;
	
	//第一次加载数据是否完成
	private boolean isFirstLoadFinish = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// rootView is kept across view re-creation so the list and spinners keep their state.
		if(rootView == null)
		{
			rootView = inflater.inflate(R.layout.storecoupon_fragment_layout, null);
						
			//定位 
			spinnersView = rootView.findViewById(R.id.spinnersView);
			spinner0 = (Spinner)rootView.findViewById(R.id.sortSpinner0);
			spinner1 = (Spinner)rootView.findViewById(R.id.sortSpinner1);
			spinner2 = (Spinner)rootView.findViewById(R.id.sortSpinner2);
			
			spinnersView.setVisibility(View.VISIBLE);
			
			listView = (MyListView)rootView.findViewById(R.id.couponFragmentListView);
			
			loadingTextView = (TextView)rootView.findViewById(R.id.loadingTextView);
		}
		else hasLoaded = true;
		// A reused view may still be attached to its old container, and a View can have only one
		// parent, so it is detached before being returned.
		ViewGroup vgGroup = (ViewGroup)rootView.getParent();
		if(vgGroup != null)
		{
			vgGroup.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(hasLoaded)
		{
			//再次显示时重新注册广播（onDestroy时注销了）
			getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
			return;
		}
		
		//初始化
		mOpener = getArguments().getInt("StoreHouseIdentify");
		// Registers only on first setup, so the receiver is not registered twice.
		if(intentFilter == null)
		{
			//广播
			intentFilter = new IntentFilter();
			intentFilter.addAction("LoadMoreCouponForShoppingFragment");
			intentFilter.addAction("couponFragmentForShopping");
			getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		}
		
		adapter = new MyCouponListAdapter(getActivity(), list, mOpener);
		listView.setAdapter(adapter);
		
		//点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				//获取优惠券状态
				int couponStatus = Integer.valueOf(list.get(position).get("couponsstyle").toString());
			
				lastClickItem = position;

				// Only opener 1 opens the coupon detail screen; for other openers a click just
				// records lastClickItem.
				if(mOpener == 1)
				{
					intent = new Intent(getActivity(), CouponInfoActivity.class);
					intent.putExtra("opener", mOpener);
					intent.putExtra("couponsid", list.get(position).get("couponsid").toString());
					intent.putExtra("storeName", list.get(position).get("storename").toString());
					intent.putExtra("couponstitle", list.get(position).get("couponstitle").toString());
					intent.putExtra("couponsdue", list.get(position).get("couponsdue").toString());
					intent.putExtra("couponsnumber", list.get(position).get("couponsnumber").toString());
					intent.putExtra("couponsstyle", couponStatus);
					getActivity().startActivity(intent);
				}
			}
		});

		//请求数据
		new LoadMyCoupons().execute();
		
		//下拉框
		InitSpinners();
		
		//下拉框监听
		Listen();
	}
	
	/**
	 * 刷新数据
	 */
	private void RefreshData()
	{
		tempList = new ArrayList<HashMap<String,Object>>();//换新的列表，刷新前开始的加载作废
		list.clear();
		adapter.notifyDataSetChanged();
		lastListSize = 0;
		// tempList must be replaced before execute, because LoadMyCoupons captures tempList when
		// it is constructed.
		mPageNum = 0;
		new LoadMyCoupons().execute();
	}
	
	/**
	 * 初始化下拉框
	 */
	private void InitSpinners()
	{
		//一级Lable的适配器
		simpleAdapter0 = new StoreSpinnerAdapter(getActivity(),
				((MainApplication)getActivity().getApplication()).GetStoreParentLableList(), R.layout.spinner_item_layout,
				new String[]{"parentLableName"}, 
				new int[]{R.id.text}, 0);
		
		// Starts with the children of parent index 0, matching spinner0's default position.
		simpleAdapter1 = new StoreSpinnerAdapter(getActivity(), ((MainApplication)getActivity().getApplication())
				.GetStoreLableList().get(0).itemList, R.layout.spinner_item_layout, 
				new String[]{"childLableName"},  
				new int[]{R.id.text}, 1);
		
		//排序的适配器
		simpleAdapter2 = new StoreSpinnerAdapter(getActivity(),
				((MainApplication)getActivity().getApplication()).GetSortLableList().get(1),
				R.layout.spinner_item_layout, new String[]{"sortName"},
				new int[]{R.id.text}, 2);
		
		//设置适配器
		spinner0.setAdapter(simpleAdapter0);
		spinner1.setAdapter(simpleAdapter1);
		spinner2.setAdapter(simpleAdapter2);
	}
	
	/**
	 * 加监听
	 */
	private void Listen()
	{
		// Does not call RefreshData itself. It resets childLableID to the first child of the new
		// parent and swaps spinner1's adapter, leaving the reload to spinner1's listener.
		spinner0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, 
					int position, long id) {
				
				//获取父级Lable的ID
				parentSpinnerPos = position;
				parentLableID = Integer.valueOf(((MainApplication)getActivity()
						.getApplication()).GetStoreParentLableList()
						.get(position).get("parentLableID").toString());
				
				//获取子级Lable的ID
				childLableID = Integer.valueOf(((MainApplication)getActivity()
						.getApplication()).GetStoreLableList().get(position).itemList.get(0)
						.get("childLableID").toString());
				
				simpleAdapter1 = new StoreSpinnerAdapter(getActivity(), 
						((MainApplication)getActivity().getApplication()).GetStoreLableList().get(position).itemList, 
						R.layout.spinner_item_layout, 
						new String[]{"childLableName"}, 
						new int[]{R.id.text}, 1);
				spinner1.setAdapter(simpleAdapter1);
				spinner1.setSelection(0, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		//二级Lable的监听器
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// parentSpinnerPos selects which parent's child list this position indexes into.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				//获取子级Lable的ID
				childLableID = Integer.valueOf(((MainApplication)getActivity()
						.getApplication()).GetStoreLableList()
						.get(parentSpinnerPos).itemList.get(position)
						.get("childLableID").toString());
				
				//刷新列表
				if(isFirstLoadFinish)RefreshData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		//排序类型监听器
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Sort options come from index 1 of the sort label list, the same list InitSpinners
			// used for this adapter.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				//获取排序的ID
				sortID = Integer.valueOf(((MainApplication)getActivity()
						.getApplication()).GetSortLableList().get(1)
						.get(position).get("sortID").toString());
				
				//刷新列表
				if(isFirstLoadFinish)RefreshData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Chooses one of three outcomes, depending on whether the accumulated tempList grew past the
	 * rows already shown.
	 */
	private void Processing()
	{
		// New rows arrived: the whole list is replaced from tempList and only the added rows get
		// images. Example: lastListSize 10 and tempList 18 leads to 8 new thumbnails and page + 1.
		if(tempList.size() > lastListSize)
		{
			list.clear();
			list.addAll(tempList);
			InitImages();
			mPageNum++;
			loadingTextView.setVisibility(TextView.INVISIBLE);
			ShoppingFragment.shoppingFragmentCouponLoading = false;//防抖
		}
		else if(lastListSize != 0)
		{
			loadingTextView.setText("最后一页了");
		}
		else if(lastListSize == 0)
		{
			adapter.notifyDataSetChanged();
			loadingTextView.setText("未筛选到相关条件的店铺优惠券");
		}
	}
	
	/**
	 * 异步加载图片
	 */
	private void InitImages()
	{
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			
			// position is an index into list. Exceptions are ignored, for example when a refresh
			// cleared list before the image arrived.
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				
				try{
					list.get(position).put("couponsthumb", imageDrawable);				
					adapter.notifyDataSetChanged();
				}catch (Exception e) {
					
				}
				
			}
		});
		
		String url;
		String fileName;
	
		for(int index=lastListSize;index<list.size();index++){
			
			url = list.get(index).get("couponsthumb").toString();
			// An empty or single-space URL gets the placeholder drawable's resource ID instead of
			// a Bitmap.
			if(url.length() > 0 && !url.equals(" ")){
				
				// The MD5 of the URL is used as the cached file name in the app's image folder.
				fileName = MD5.getMD5Str(url);
				
				mImageTask.get(index, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);	
			}
			else {
				list.get(index).put("couponsthumb", R.drawable.region_logo_bg);
				adapter.notifyDataSetChanged();
			}
		
		}
	

		// Marks these rows as done, so the next page starts fetching from here.
		lastListSize = list.size();	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onActivityCreated.
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);//注销广播
	}
	
	private class LoadMyCoupons extends AsyncTask<Object, Object, Integer>
	{
		/**
		 * Captured at construction. onPostExecute compares it by identity with the current
		 * tempList to tell whether a refresh has happened since.
		 */
		private List<HashMap<String, Object>> taskList = tempList;//本次加载填入的列表
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			loadingTextView.setText("正在加载...");
			loadingTextView.setVisibility(TextView.VISIBLE);
			
			ShoppingFragment.shoppingFragmentCouponLoading = true;
		}
		
		@Override
		protected Integer doInBackground(Object... params) {

			if(InternetHandler.isConnect(getActivity()))
			{
				// Each filter ID and the page number go into the query string, so a change to any
				// of them needs a reset to page 0.
				String paramsStr = "&regionid=" + 
						SharedPreferencesHandler.getInt(getActivity(), "NowRegionID")
						+ "&style=" + parentLableID
						+ "&type=" + childLableID
						+ "&smart=" + sortID
						+ "&pageNum=" + mPageNum;
				
				// Returns 0 on success, -1 when the request fails and -3 when there is no
				// connection; onPostExecute treats every nonzero code the same.
				if(GetData.GetMyCouponsListData(
					getActivity(),
					taskList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=couponslist", 
					paramsStr)
				)
				{
					return 0;
				}
				else return -1;
			}
			else return -3;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Stale results are discarded before isFirstLoadFinish is touched, so only current
			// loads count.
			if(taskList != tempList)return;//刷新前开始的加载，结果不要
			
			switch (result) {
				case 0:
					Processing();
					break;

				default://加载失败：提示，并可再次上拉加载
					loadingTextView.setText("加载失败，请检查网络");
					ShoppingFragment.shoppingFragmentCouponLoading = false;
					break;
			}

			// Set after any current result, even a failure, so spinner changes from then on
			// trigger reloads.
			isFirstLoadFinish = true;
		}
	}
	
	/**
	 * "LoadMoreCouponForShoppingFragment" loads the next page into the current tempList.
	 * "couponFragmentForShopping" performs the same reset as RefreshData before loading page 0.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			
			String mAction = broadcastIntent.getAction();
			
			if(mAction.equals("LoadMoreCouponForShoppingFragment"))
			{
				new LoadMyCoupons().execute();
			}
			else if(mAction.equals("couponFragmentForShopping"))
			{
				lastListSize = 0;
				
				tempList = new ArrayList<HashMap<String,Object>>();//换新的列表，刷新前开始的加载作废
				list.clear();
				adapter.notifyDataSetChanged();
				
				mPageNum = 0;
				new LoadMyCoupons().execute();
			}
		}
	};
}

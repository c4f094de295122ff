/*
 * Shows a paged list of store messages, filtered by three spinners (parent label, child label,
 * sort order) and loaded from the server by an AsyncTask. Each task captures the current
 * mStoreHomeData.tempList and has the background call fill a separate StoreHomeData. On the UI
 * thread it appends those rows only if tempList is still the same object. Processing then copies
 * tempList into storeMessageList, which backs the list adapter, and advances mPageNum. A filter
 * change swaps in a new tempList, so results from older tasks are dropped. A broadcast receiver
 * updates counters on the row at clickItem, loads the next page, or restarts the list.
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
import android.widget.Spinner;
import android.widget.TextView;

import cn.selnelin.adapter.ImagesMixTextAdapter;
import cn.selnelin.adapter.StoreSpinnerAdapter;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsgsFragmentForShopping extends Fragment
{
	private int identify;
	private View rootView;	
	/**
	 * Set when onCreateView reuses the cached rootView; onActivityCreated then skips setup and
	 * only registers the receiver again.
	 */
	private boolean hasLoaded = false;//标记视图是否已加载过	
	ListViewForScrollView listView = null; //自定义控件
	public static String strStoreID = "";
	private int mPageNum = 0;
	private ImagesMixTextAdapter imagesMixTextAdapter = null;
	/**
	 * Index into storeMessageList of the row that the counter broadcasts update, so it must be a
	 * valid index when they arrive.
	 */
	public static int  clickItem = 0;//用于评论后刷新
	public static TextView  loadingTextView = null; 
	private String storeNameStr = "";	
	public String mStoreKeeper_UserID = "";
	private StoreHomeData mStoreHomeData = new StoreHomeData();
	
	/**
	 * Size of tempList at the last Processing call, compared against the current size to tell
	 * whether a load added rows.
	 */
	private int newListSize =0;
		
	/*图标*/
	private View v = null;
	private ImagesMixTextAdapter.ViewHolder viewHolder = null;
	
	private TextView emptyView = null;
	
	private Spinner spinner0=null, spinner1 = null, spinner2 = null;
	private StoreSpinnerAdapter simpleAdapter0=null,simpleAdapter1 =null,simpleAdapter2=null;
	/**
	 * Sent to the server as style, type and smart.
	 */
	private int parentLableID =0, childLableID = 0,sortID =0;//分类ID
	/**
	 * Index of the selected parent label, used by spinner1's listener to find its child list.
	 */
	private int parentSpinnerPos = 0;
	private HashMap<String, String> hashMap= null;
	private View spinnersView = null;	
	private Bundle bundle = null;
	private IntentFilter intentFilter = null;
	
	/**
	 *判断第一次加载是否成功,用于监听spinner的选择是否刷新数据 
	 * */
	private boolean isFirstLoadFinish = false;
	
	/*广播接收器*/
	private BroadcastReceiver mRefreshBroadcastReceiver= new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{				
			String action = intent.getAction();				
			int commentCount = 0;
		
			if(action.equals("Commented"))//评论
			{
				// Counts are kept in the row map as strings, so each is parsed, incremented and
				// written back, e.g. "3" becomes "4".
				commentCount = Integer.valueOf(
						mStoreHomeData.storeMessageList.get(clickItem).get("commentCount").toString());
				String tempStr = String.valueOf(commentCount +1);						
				mStoreHomeData.storeMessageList.get(clickItem).put("commentCount",tempStr );
				listView.Refresh();	
			}
			else if(action.equals("PlacedOrder"))//下订
			{
				int orderCount = Integer.valueOf(
					mStoreHomeData.storeMessageList.get(clickItem).get("zonguscount").toString());
				
				String tempStr = String.valueOf(orderCount + 1);						
				mStoreHomeData.storeMessageList.get(clickItem).put("zonguscount",tempStr );
				
				listView.Refresh();	
			}	
			else if(action.equals("RefreshStoreOrder"))//接受订单
			{
				int orderUnreadCount = Integer.valueOf(
						mStoreHomeData.storeMessageList.get(clickItem).get("weiuscount").toString());
				
				// Decrements only while the count is above zero, so it never goes negative.
				if(orderUnreadCount >0)
				{
					orderUnreadCount --;
					mStoreHomeData.storeMessageList.get(clickItem).put("weiuscount",orderUnreadCount );
					listView.Refresh();	
				}
			}
			else if(action.equals("LoadMoreMsgForShoppingFragment"))//加载下一页
			{
				// Requests the page at the current mPageNum, which Processing advanced after the
				// last page that added rows.
				new LoadingStoreMsgForShoppingFragment().execute();
			}
			else if(action.equals("msgsFragmentForShopping"))//刷选更新
			{
				mStoreHomeData.storeMessageList.clear();
				// Any task already running holds the old list, so its onPostExecute sees a
				// mismatch and discards its rows.
				mStoreHomeData.tempList = new ArrayList<HashMap<String, Object>>();//换新的列表，刷新前开始的加载作废
				listView.Refresh();
				mPageNum = 0;	
				newListSize=0;
				new LoadingStoreMsgForShoppingFragment().execute();
			}
		}
	};	
	
	/**
	 * 实例化fragment对象时，系统要求fragment有一个无参数的构造函数
	 */
	public MsgsFragmentForShopping() 
	{
		
	}	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
	{
		// The view is inflated once and kept, so the list, spinners and loaded data survive view
		// recreation.
		if (rootView == null) 
		{
			rootView = inflater.inflate(R.layout.msg_listview_layout, null);
			
			spinnersView = rootView.findViewById(R.id.spinnersView);
			spinner0= (Spinner)rootView.findViewById(R.id.sortSpinner0);
			spinner1= (Spinner)rootView.findViewById(R.id.sortSpinner1);
			spinner2= (Spinner)rootView.findViewById(R.id.sortSpinner2);
			
		    spinnersView.setVisibility(View.VISIBLE);
			
			listView = (ListViewForScrollView) rootView.findViewById(R.id.msgListView);
			loadingTextView = (TextView)rootView.findViewById(R.id.loadingTextView);
		}
		else
		{
			hasLoaded = true;
		}
		
		// A View can have only one parent, so it is detached from its old container before being
		// returned for reuse.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) 
		{
			parent.removeView(rootView);
		}
		return rootView;
    }
	
	/**
	 * Called when the activity's onCreate() method has returned.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		if (!hasLoaded) 
		{
			//取得传递过来的值
			bundle = getArguments();		
			identify = bundle.getInt("StoreHouseIdentify");
			mStoreKeeper_UserID = bundle.getString("storeuserid");
			
			// The adapter receives storeMessageList itself; Processing changes that list in place
			// and then notifies the adapter.
			imagesMixTextAdapter = 
				new ImagesMixTextAdapter(getActivity(), mStoreHomeData.storeMessageList, identify, mStoreKeeper_UserID);	
			listView.setAdapter(imagesMixTextAdapter);							
			
			//打开界面自动刷新
			new LoadingStoreMsgForShoppingFragment().execute();
			
			intentFilter = new IntentFilter();
			intentFilter.addAction("Commented"); 
			intentFilter.addAction("UpdateStoreMsgs"); 
			intentFilter.addAction("PlacedOrder");  
			intentFilter.addAction("RefreshStoreOrder");  
			intentFilter.addAction("LoadMoreMsgForShoppingFragment");
			intentFilter.addAction("msgsFragmentForShopping");
			//注册广播接收者
			getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
			
			InitSpinners();
			
			Listen();
			
		}
		else
		{
			//再次显示时重新注册广播（onDestroy时注销了）
			getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		}
	}
		
	private void InitSpinners()
	{
		simpleAdapter0 = new StoreSpinnerAdapter(getActivity(), 
				((MainApplication) getActivity().getApplication()).GetStoreParentLableList(), 
				R.layout.spinner_item_layout,new String[] { "parentLableName"}, 
				new int[] {R.id.text},0);	
		
		// The child spinner starts with the children of parent index 0, matching spinner0's
		// initial position.
		simpleAdapter1 =  new StoreSpinnerAdapter(getActivity(), 
				((MainApplication) getActivity().getApplication()).GetStoreLableList().get(0).itemList,
				R.layout.spinner_item_layout,
				new String[] { "childLableName"}, new int[] {R.id.text},1);	
		
		// Sort options come from entry 2 of the sort list, the same entry spinner2's listener
		// reads ids from.
		simpleAdapter2 =  new StoreSpinnerAdapter(getActivity(), 
				((MainApplication) getActivity().getApplication()).GetSortLableList().get(2),
				R.layout.spinner_item_layout,
				new String[] { "sortName"}, new int[] {R.id.text},2);	
		
		spinner0.setAdapter(simpleAdapter0);
		spinner1.setAdapter(simpleAdapter1);
		spinner2.setAdapter(simpleAdapter2);
	}
	
	/**
	 * Swaps tempList before clearing, so an in-flight load is discarded; resetting newListSize and
	 * mPageNum makes the next result count as page 0.
	 */
	private void RefreshData()
	{
		mStoreHomeData.tempList = new ArrayList<HashMap<String, Object>>();//换新的列表，刷新前开始的加载作废
		mStoreHomeData.storeMessageList.clear();
		listView.Refresh();
		newListSize=0;
		mPageNum = 0;
		new LoadingStoreMsgForShoppingFragment().execute();
	}
	
	private void Listen()
	{
		spinner0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
			{
				// This listener does not reload anything itself; the new adapter and
				// setSelection(0) on spinner1 leave the reload to spinner1's listener.
				parentSpinnerPos = position;
				parentLableID = Integer.valueOf( 
						((MainApplication) getActivity().getApplication()).GetStoreParentLableList()
								.get(position).get("parentLableID").toString());
				
				//设置所选大类下的第一个小类为默认
				childLableID =  Integer.valueOf( 
						((MainApplication) getActivity().getApplication()).GetStoreLableList()
								.get(position).itemList.get(0).get("childLableID").toString());
				
				simpleAdapter1 =  new StoreSpinnerAdapter(getActivity(), 
						((MainApplication) getActivity().getApplication()).GetStoreLableList()
								.get(position).itemList, R.layout.spinner_item_layout,
						new String[] { "childLableName"}, new int[] {R.id.text},1);	
				spinner1.setAdapter(simpleAdapter1);
				spinner1.setSelection(0, true );
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
		
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
			{
				childLableID =  Integer.valueOf( 
						((MainApplication) getActivity().getApplication()).GetStoreLableList()
								.get(parentSpinnerPos).
						itemList.get(position).get("childLableID").toString());
				
				// Selection callbacks that fire before the first load has returned do not restart
				// loading.
				if(isFirstLoadFinish)RefreshData();				
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
		
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
			{
				sortID =  Integer.valueOf(((MainApplication) getActivity().getApplication())
						.GetSortLableList().get(2).
						get(position).get("sortID").toString());
				if(isFirstLoadFinish)RefreshData();
			}
	
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
	}	
	
	/*用于在结束时和接受处理完成后调用*/
	void Processing()
	{
		// Rows were added when tempList grew since the last call; e.g. the first page of 10 rows
		// moves newListSize from 0 to 10 and mPageNum from 0 to 1.
		if(newListSize != mStoreHomeData.tempList.size())
		{
			newListSize = mStoreHomeData.tempList.size();
			mStoreHomeData.storeMessageList.clear();
			mStoreHomeData.storeMessageList.addAll(mStoreHomeData.tempList);	
			
			if(mPageNum == 0)listView.Refresh();	
			mPageNum++;
			
			imagesMixTextAdapter.notifyDataSetChanged();
			ShoppingFragment.shoppingFragmentMsgLoading = false;
			
			loadingTextView.setVisibility(View.INVISIBLE);
			listView.notifyChange();
		}
		else if(newListSize != 0)
		{
			loadingTextView.setText("最后一页了");
			
		}
		else if (newListSize == 0)
		{				
			if(mPageNum == 0)listView.Refresh();
			
			loadingTextView.setText("未筛选到相关条件的店铺资讯");
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);//注销广播
	}

	/*加载店铺资讯的异步任务*/
	private class LoadingStoreMsgForShoppingFragment extends AsyncTask<String, String, Integer>
	{
		/**
		 * The field initializer runs when the task is constructed on the UI thread, so it captures
		 * the list that is current at that moment.
		 */
		private List<HashMap<String, Object>> taskList = mStoreHomeData.tempList;//本次加载并入的列表
		private StoreHomeData taskData = new StoreHomeData();//后台只填本次的数据
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			loadingTextView.setText("正在加载...");
			loadingTextView.setVisibility(View.VISIBLE);
			
			ShoppingFragment.shoppingFragmentMsgLoading = true; 
		}		
		
		@Override
		protected Integer doInBackground(String... params) 
		{
			if(InternetHandler.isConnect(getActivity()) )//判断连接状态
			{  
				String url = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shounewslist";	
				// Built when the background work runs, from the filter ids and page number current
				// at that time.
				String paramStr = 
						"&Regionid="+SharedPreferencesHandler.getInt(getActivity(), "NowRegionID")+
							"&style="+parentLableID+
								"&type="+childLableID+
									"&smart="+sortID+
								"&pageNum="+mPageNum;		
				boolean result = GetData.GetMsgsListDataForShoppingFragment(getActivity(),taskData, url, paramStr);			
				// Returns 0 on success and -1 when the fetch fails; -3 means no connection.
				// onPostExecute handles both non-zero codes in its default branch.
				return result? 0:-1;				
			}
			else
			{
				return -3;
			}
		}	
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// A refresh since this task started replaced tempList, so these rows belong to an old
			// query.
			if(taskList != mStoreHomeData.tempList)return;//刷新前开始的加载，结果不要
			switch(result)
			{
				case 0://加载成功		
					taskList.addAll(taskData.tempList);
					Processing();  
					break;
				default://加载失败：提示，并可再次上拉加载
					loadingTextView.setText("加载失败，请检查网络");
					ShoppingFragment.shoppingFragmentMsgLoading = false;
					break;				
			}
			// Set after success or failure, but not for discarded results, which return above.
			isFirstLoadFinish = true;
		}		
	}
}

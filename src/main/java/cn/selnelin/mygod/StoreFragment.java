package cn.selnelin.mygod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreFragment extends Fragment {

	private boolean hasLoaded = false;
	
	private View rootView;
	
	private PullToRefreshGridView gridView;

	private int mStoreStyle;

	private int mStoreSize = 0;
	
	private int mPageNum;

	private List<HashMap<String,Object>> storeList = new ArrayList<HashMap<String,Object>>();

	private MyAdapter storeAdapter;
	
	private IntentFilter intentFilter = null;
	private boolean addUnreadFlag = false;
	private boolean hasLoadStore = false;
	
	private TextView emptyView = null;
	
	private int last = 0;
	
	private int mRegionID;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if(rootView == null){
    		rootView = inflater.inflate(R.layout.store_market_layout, container, false);
         
    		gridView = (PullToRefreshGridView) rootView.findViewById(R.id.storeXLV);
    		
    		mStoreStyle = getArguments().getInt("storeStyle",-1);
    	}else{
    		hasLoaded = true;
    	}
    	ViewGroup parent = (ViewGroup) rootView.getParent();
    	if(parent != null){
    		parent.removeView(rootView);
    	}
		return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	if(!hasLoaded){	
    		if(intentFilter == null){
    			intentFilter = new IntentFilter();
    		}
    		intentFilter.addAction("SwitchRegion");
        	intentFilter.addAction("Login");
        	intentFilter.addAction("Logout");
        	getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
    		
    		gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && MarketFragment.topView.getVisibility() == View.VISIBLE){
						MyAnimation(MarketFragment.topView, true);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}});
    		
    		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					//有未读消息，则点击后，重新设置商店列表
					if(storeList.get(position).containsKey("unreadIcon")){
						storeList.get(position).remove("unreadIcon");
						String spStr = SharedPreferencesHandler.getString(getActivity(), "UserID", "-1")+
								storeList.get(position).get("storeName").toString() +
								storeList.get(position).get("storeId").toString();
						SharedPreferencesHandler.putInt(getActivity(),spStr,(Integer)storeList.get(position).get("NewNewsId"));	
						
					}
					gridView.setAdapter(storeAdapter);
					Intent intent = new Intent(getActivity(), StoreHouseActivity.class);
	        		intent.putExtra("url", storeList.get(position).get("url").toString());
	        		intent.putExtra("storeName", storeList.get(position).get("storeName").toString());
	        		intent.putExtra("storeId", storeList.get(position).get("storeId").toString());
	        		intent.putExtra("StoreHouseIdentify", 1);
	        		intent.putExtra("storeuserid", storeList.get(position).get("storeuserid").toString());
	        		getActivity().startActivity(intent);
				}});
    		
    		
    		storeAdapter=new MyAdapter(getActivity(), storeList,R.layout.gridview_item_main, new String[]{"storeImage","storeName","unreadIcon"}, new int[]{R.id.imgGridIcon,R.id.txtGridText,R.id.unread_iv});
    		gridView.setAdapter(storeAdapter);
    		
    		gridView.setMode(PullToRefreshBase.Mode.BOTH);
    		gridView.getLoadingLayoutProxy(true, false).setPullLabel("");
    		gridView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("");
    		gridView.getLoadingLayoutProxy(true, false).setLoadingDrawable(null);
    		gridView.getLoadingLayoutProxy(true, false).setReleaseLabel("");
    		gridView.getLoadingLayoutProxy(true, false).setRefreshingLabel("");
    		
    		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
    			@Override
    			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
    				if(gridView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
    					new LoadStore().execute();					
    				}else{
    					gridView.onRefreshComplete();
    					if(MarketFragment.topView.getVisibility() == View.GONE){
    						MyAnimation(MarketFragment.topView, false);
    					}
    				}
    			}
    		});		       
    	
    		
    		new LoadStore().execute();
    	}
	}

	private class LoadStore extends AsyncTask<Object,Object,Integer>{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params)
		{
			
			Integer intRes = 0;
			
			if(InternetHandler.isConnect(getActivity())){
			
				//获取商店列表
				mRegionID = SharedPreferencesHandler.getInt(getActivity(), "NowRegionID", -1);			

				if(mRegionID!=-1){
					String paramStr = "&regionid="+ String.valueOf(mRegionID) 
									+ "&Stylestore="+String.valueOf(mStoreStyle)
									+ "&pageNum="+String.valueOf(mPageNum);	
					
					intRes = GetData.GetStore(getActivity(), storeList, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getStyleStore",paramStr) ? 0 : -1;
							
				}else{
					intRes = -1;
				}
				
			}else{
				intRes = -3;
				
			}
			return intRes;
		
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			switch (result)
			{
			case 0:

				if(emptyView == null){
					emptyView = new TextView(getActivity());
					emptyView.setTag("emptyView");
					emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					emptyView.setText("还没有店铺喔,速速去开店做老板吧~");
					emptyView.setTextColor(Color.BLACK);
					emptyView.setVisibility(View.GONE);
					emptyView.setGravity(Gravity.CENTER);
					emptyView.setTextSize(18);
					emptyView.setPadding(10, 10, 0, 0);
							
					ViewGroup vg = (ViewGroup) gridView.getParent();
					
					if(vg != null){
						vg.addView(emptyView);
					}	
					
					GridView gv = gridView.getRefreshableView();
					gv.setEmptyView(emptyView);
				
				}
				
				Processing();

				break;
			case -1:
				Toast.makeText(getActivity(), "无更多店铺", Toast.LENGTH_SHORT)
						.show();
				break;
			case -3:
				Toast.makeText(getActivity(), "网络未连接，无法获取相关店铺", Toast.LENGTH_SHORT)
						.show();
				
				break;
			}
			
			gridView.onRefreshComplete();
		
		}
		
	}
	
	void Processing(){
		
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback(){
			
			@Override
			public void imageLoaded(int position,Bitmap imageDrawable)
			{
				try{
					storeList.get(position).put("storeImage", imageDrawable);
					storeAdapter.notifyDataSetChanged();
				}catch(Exception e){
					
				}
			}
			
		});
		
		for(int i = mStoreSize; i < storeList.size(); i++){  
			//获取马上要显示的图片的url地址  
            String url = storeList.get(i).get("storeImage").toString();
            String fileName = MD5.getMD5Str(url);
              
            //文件在手机中全路径名称
            mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);  
        }  
		
		mStoreSize = storeList.size();
		mPageNum++;
		hasLoadStore = true;
		
	}


	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver()
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			if(intent.getAction().equals("SwitchRegion")){
				hasLoadStore = false;
				mStoreSize = 0;
		    	mPageNum = 0;
				storeList.clear();
				gridView.setAdapter(storeAdapter);
				new LoadStore().execute();
			}
			
		}	
	};
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
		//解除广播器
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	
	//topView的动画
	public void MyAnimation(View view, final boolean isShow) {
		Animation anim;
		if(isShow){
			anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
		}else{
			anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
		}
		anim.setDuration(500);
		view.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(!isShow){
					MarketFragment.topView.setVisibility(View.VISIBLE);
				}
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(isShow){
					MarketFragment.topView.setVisibility(View.GONE);
				}
				
			}
		});
	}
}

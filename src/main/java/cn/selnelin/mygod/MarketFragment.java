/*
 * Builds the market screen: a rotating banner of merchant news with dot indicators and a caption,
 * a search box and a map link that open other activities, and a four-tab pager of store lists
 * below. The root view is inflated once and reused, and on later onCreateView calls hasLoaded is
 * set so onActivityCreated skips setup. LoadTopMsg fetches news for the region stored under
 * NowRegionID into topMsgList, then ProcessTopMsgs builds placeholder images, dots and the banner
 * adapter. A scheduled task started in onStart advances currentItem every five seconds and posts
 * to a Handler that moves the banner. A SwitchRegion broadcast clears all banner state and reloads
 * it.
 */
package cn.selnelin.mygod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.HackeyViewPager;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MarketFragment extends SherlockFragment{
	/******************************公用变量********************************/
	public static View topView = null;		/**顶部消息窗**/
	//上部区域商户微博广告条
	private MyPageAdapter topAdapter; 				/**上部Viewpager的Adapter**/
	/**请注意，该处与页面有绑定关系，即随着页面的更改，下列矢量的标签需同步更改*/
	private static final String[] indicatorTits = {"全部", "餐饮美食", "购物娱乐", "生活服务"};		
	/**
	 * Receives one dot view per loaded news item and is emptied on a region switch.
	 */
	private ViewGroup dotGroup; 					/**小圆点的ViewGroup**/
	private ImageView dotIV; 						/**小圆点**/
	/**
	 * Indexed like topMsgList; ProcessSingleTopMsg whitens the dot at the selected position and
	 * darkens the one at lastItem.
	 */
	private ImageView[] dotIVArr;					/**小圆点数组**/
	/**
	 * One ImageView per news item, in the same order as topMsgList; a view's id is set to
	 * TRUEIMAGE once its downloaded image is shown, which stops further downloads for that page.
	 */
	private ArrayList<ImageView> topMsgViewList = new ArrayList<ImageView>(); 	/**上部顶端的ViewList**/
	private EditText searchEditText = null;		/**商户搜索栏**/
	public HackeyViewPager topVP = null; 				/**顶部广告窗**/
	private TextView textView = null; 				/**顶部消息窗含有的文字信息的TextView**/
	private TextView switchToMapTV = null; 			/**顶部消息窗含有的跳转至地图模式View**/
	//中下区域商铺TabPageIndicator布局
	private TabPageIndicator storeIndicator = null; 	/**商户显示分类TabPageIndicator**/
	private HackeyViewPager storeVP = null; 					/**商户显示分类ViewPager**/
	/**
	 * Read from preferences during the background load; -1 means no region is stored, and the load
	 * then reports failure.
	 */
	private int mRegionID = -1;						/**用于区分哪里的商铺信息**/	
	/**
	 * Target page for auto-scroll; it is advanced on the scheduler thread and read by the handler.
	 */
	private int currentItem = 0; 					/**用于商户微博广告部分**/
	/**
	 * Page whose dot is currently white, so that dot can be darkened when another page is
	 * selected.
	 */
	private int lastItem = 0; 						/**用于商户微博广告部分**/
	public List<Bitmap> bitmapList = new ArrayList<Bitmap>(); 	/**用于商户微博广告部分**/
	private List<HashMap<String, Object>> topMsgList = new ArrayList<HashMap<String, Object>>();	/**用于商户微博广告部分**/
	/**
	 * Stays -1 until a load succeeds, and ScrollTask does nothing while it is -1.
	 */
	private int topMsgSize = -1; 					/**用于商户微博广告部分**/
	
	/******************************其他变量********************************/
	private boolean hasLoaded = false;				/**主功能函数是否已加载**/
	/**
	 * Created anew in each onStart and shut down in onStop, so the banner only auto-scrolls while
	 * the fragment is started.
	 */
	private ScheduledExecutorService scheduledExecutorService; 	/**定时服务**/
	/**
	 * Marker stored as the view id of banner ImageViews whose real image has already been set.
	 */
	private int TRUEIMAGE = 1;						/**自定义一常量 **/
	private IntentFilter intentFilter = null; 		/**广播接收过滤器**/
	private Intent intent = null;					/**页面跳转用的Intent**/
	
	/**
	 * Kept across view recreation so the inflated layout and its adapters survive when the
	 * fragment is shown again.
	 */
	private View rootView; 	/**碎片导入Fragment的最外层**/
	
	/**
	 * Inflates and looks up views only on the first call; later calls set hasLoaded so
	 * onActivityCreated does not rebuild adapters or restart the news load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	//rootView只创建一次，再次调用时复用，并从原父布局中移除
        if (rootView == null) {
        	//第一次运行
        	rootView = inflater.inflate(R.layout.market_layout, null);
            searchEditText = (EditText) rootView.findViewById(R.id.marketSearchET);
    		//上部区域
    		topView = rootView.findViewById(R.id.topView);
    		topVP = (HackeyViewPager) rootView.findViewById(R.id.topVP);          
            textView = (TextView) rootView.findViewById(R.id.msgContenTV);
    		switchToMapTV = (TextView) rootView.findViewById(R.id.switchToMapTV);
    		dotGroup = (ViewGroup) rootView.findViewById(R.id.dotGroup);
    		//中下区域
    		storeVP = (HackeyViewPager) rootView.findViewById(R.id.storeVP);
    		storeIndicator = (TabPageIndicator) rootView.findViewById(R.id.tabpageIndicator);
        }
        else {
        	hasLoaded = true;
        }
 
        // A reused rootView may still be attached to its previous container, and adding a view
        // that already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }
               
        setHasOptionsMenu(true);
    
        return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
        // Registers once per fragment instance, using the null intentFilter as the guard;
        // onDestroy unregisters.
        if(intentFilter == null) {
        	intentFilter = new IntentFilter();
        	intentFilter.addAction("SwitchRegion");
        	getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
        }
        //仅在首次加载时初始化界面并加载顶部消息
        if(!hasLoaded) {
        	// Four StoreFragment pages, one per tab title, each given its index through the
        	// storeStyle argument.
        	FragmentPagerAdapter fragAdapter = new TabPageIndicatorAdapter(getActivity().getSupportFragmentManager());
        	storeVP.setAdapter(fragAdapter);
        	storeIndicator.setViewPager(storeVP);
 	
        	// Not focusable, so a tap opens the separate search activity instead of a keyboard
        	// here.
        	searchEditText.setFocusable(false);
        	searchEditText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					intent = new Intent(getActivity(), MarketSearchActivity.class);			
					getActivity().startActivity(intent);
				}
				
			});
        	
        	switchToMapTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					intent = new Intent(getActivity(), StoresMapActivity.class);
			    	getActivity().startActivity(intent);
				}
			});    	
    	
        	storeIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        		
        		@Override
        		public void onPageSelected(int position) {
        			
        		}
        		
        		@Override
        		public void onPageScrolled(int arg0, float arg1, int arg2) {
        			
        		}
        		
        		@Override
        		public void onPageScrollStateChanged(int arg0) {
        			
        		}
        	});
       	
        	new LoadTopMsg().execute();
        }
    }

	/**
	 * First scroll after one second, then five seconds between the end of one run and the start of
	 * the next.
	 */
	@Override
	public void onStart() {
		// 当Activity显示出来时，每5秒切换一次图片显示
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 此处可见，用定时的方法，每5秒滑动一次广告页。
		scheduledExecutorService.scheduleWithFixedDelay(new ScrollTask(), 1, 5,
				TimeUnit.SECONDS);
		super.onStart();
	}
	
	/**
	 * Runs only after a successful load with at least one item. It builds a 12x12 dot per item
	 * with the first one white, adds a loading placeholder bitmap per item, wraps each in an
	 * ImageView, attaches a new adapter, and shows page 0.
	 */
	void ProcessTopMsgs(){
		//小圆点的布局添加
		dotIVArr = new ImageView[topMsgList.size()];
		for(int k = 0; k < topMsgList.size(); k ++){
			dotIV = new ImageView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
			params.setMargins(0, 0, 20, 0);
			dotIV.setLayoutParams(params);
			dotIVArr[k] = dotIV;
			if(k == 0){
				dotIVArr[k].setBackgroundResource(R.drawable.white_dot);
			}
			else{
				dotIVArr[k].setBackgroundResource(R.drawable.dark_dot);
			}
			dotGroup.addView(dotIV);
		}
		
		//为Bitmap填充内容
    	for (int i = 0; i < topMsgList.size(); i++) {
    		//Options.inSampleSize代表了内存缩小的比例
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inSampleSize = 1;		
			// Every item starts with the same loading image; the real one is fetched when its page
			// is selected.
			Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_icon);
			bitmapList.add(tempBitmap);
        }
                
    	//为Viewpager填充内容
    	for(int j=0; j < bitmapList.size();j++)	{
			initListViews(bitmapList.get(j));
		}
		
		//注册Viewpager的Adapter
		topAdapter = new MyPageAdapter(topMsgViewList);
		topVP.setAdapter(topAdapter);
		
		//刷新界面，为了一开始文字和小圆点都为正常状态
		topVP.setCurrentItem(0);
		// The page-change listener is attached only after this line, so the caption, dot and first
		// download for page 0 are triggered here directly.
		ProcessSingleTopMsg(0);
		
		topVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {				
			}

			@Override
			public void onPageScrolled(int arg0, float position, int arg2) {
				
			}

			@Override
			public void onPageSelected(int position) {
				ProcessSingleTopMsg(position);
			}
			
		});
	}
	
	/**
	 * Keeps the caption and dots in step with the selected page and starts a download of that
	 * page's image if it is not already shown. Example: moving from page 0 to page 2 whitens dot
	 * 2, darkens dot 0 and sets lastItem to 2.
	 */
	public void ProcessSingleTopMsg(int position){
		textView.setText(topMsgList.get(position).get("NewsTitle").toString());
		
		dotIVArr[position].setBackgroundResource(R.drawable.white_dot);   
        //不为0时，处理第几个小圆点白色，而同时最左的小圆点则由白变暗
    	dotIVArr[lastItem].setBackgroundResource(R.drawable.dark_dot);
        lastItem = position;
		
        //下载图片
		if(topMsgViewList.get(position).getId() != TRUEIMAGE){
			//返回真实图片
			ImageTask mImageTask = new ImageTask();
			// The callback gets the position that was passed to get, so it updates the matching
			// view even if the user has moved to another page. Exceptions are swallowed, for
			// example an index error when a region switch has emptied the list in the meantime.
			mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {	
				@Override
				public void imageLoaded(int position, Bitmap imageDrawable) {
					try{						
						topMsgViewList.get(position).setImageBitmap(imageDrawable);
						topMsgViewList.get(position).setId(TRUEIMAGE);
						topAdapter.notifyDataSetChanged();
					}
					catch(Exception e){}
				}
			});
			
			String url = topMsgList.get(position).get("image").toString();
			// The URL's MD5 string is passed to ImageTask as the file name along with the
			// AppLife/img/ folder, so equal URLs give equal names.
			String fileName = MD5.getMD5Str(url);
			mImageTask.get(position, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);
		}
	}
	
	/**
	 * Wraps a bitmap in a full-size, center-cropped ImageView on a black background and appends it
	 * to the banner view list.
	 */
	private void initListViews(Bitmap bm) {	
		if (topMsgViewList == null)
			topMsgViewList = new ArrayList<ImageView>();
		ImageView img = new ImageView(getActivity());
		img.setBackgroundColor(0xff000000);
		img.setImageBitmap(bm);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		topMsgViewList.add(img);
	}
	
	/**
	 * Pager adapter over a list of ImageViews. Its size is captured at construction or in
	 * setListViews, so views added to the list later are not counted until setListViews runs.
	 */
	class MyPageAdapter extends PagerAdapter{
		
		private ArrayList<ImageView> listViews;
        private int size;
       
        public  MyPageAdapter(ArrayList<ImageView> listViews) {// 初始化viewpager的时候给的一个页面
            this.listViews = listViews;
            size = listViews == null ? 0 : listViews.size();
        }
       
        public void setListViews(ArrayList<ImageView> listViews) {// 用来设置数据
            this.listViews = listViews;
            size = listViews == null ? 0 : listViews.size();
        }
       
        public int getCount() {// 返回数量
            return size;
        }

		/*没有这个函数图片不会刷新*/
		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE marks every page as stale, so each notifyDataSetChanged destroys and
			// re-creates the visible pages with their current bitmaps.
			return POSITION_NONE;
		}
		
        public void destroyItem(View arg0, int arg1, Object arg2) {// 销毁view对象
            ((ViewPager) arg0).removeView((View) arg2);
        }
       
        public void finishUpdate(View arg0) {}
       
        /**
         * Adds the view at item % size to the pager and sets a click that opens the store page for
         * that news item using its StoreURL and storeId. An exception from addView, such as
         * IllegalStateException when the view already has a parent, is ignored.
         */
        public Object instantiateItem(View arg0, final int item) {// 返回view对象
            try{
            	((ViewPager) arg0).addView(listViews.get(item % size), 0);
            }
            catch(Exception e){}
            
            final int p = item % size;
            listViews.get(item % size).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					intent = new Intent(getActivity(), StoreHouseActivity.class);
					
					intent.putExtra("url", topMsgList.get(p).get("StoreURL").toString());
					intent.putExtra("storeName", "");
					intent.putExtra("storeId", topMsgList.get(p).get("storeId").toString());
					intent.putExtra("StoreHouseIdentify", 1);
					intent.putExtra("storeuserid", "-1");
					
					getActivity().startActivity(intent);
				}
			});
            return listViews.get(item % size);
        }

        public boolean isViewFromObject(View arg0, Object arg1) {// 判断是否为同一张图片
        	// Pages are the ImageViews themselves, so an identity comparison is enough.
        	return arg0 == arg1;
        }
        
		
	}
	
	/**
	 * A shut-down executor cannot be reused, which is why onStart creates a new one.
	 */
	@Override
	public void onStop() {
		// 当Activity不显示的时候停止切换
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	
	/**
	 * Runs on the scheduler thread. It advances currentItem cyclically (with 3 items: 0, 1, 2, 0)
	 * and posts an empty message so the pager is moved on the handler's thread rather than here.
	 */
	private class ScrollTask implements Runnable {
		public void run() {
			synchronized (topVP) {
				if(topMsgSize != -1){
					currentItem = (currentItem + 1) % topMsgSize;
					handler.obtainMessage().sendToTarget();//通过Handler切换图片
				}
			}
		}

	}
	
	/**handle顶部微博广告**/
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that constructed the fragment and applies the index set
		// by ScrollTask.
		public void handleMessage(Message msg) {
			topVP.setCurrentItem(currentItem);
		};
	};
	
	@Override
    public void onDestroy() {
    	super.onDestroy(); 
    	
    	getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
    }
	
	/**
	 * On SwitchRegion it resets the banner state: items, dots, views, bitmaps, indices and size.
	 * It also stops the auto-scroll executor, shows the top area again in case an empty result had
	 * hidden it, and starts a new load for the region now in preferences.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
    	
    	public void onReceive(Context context, Intent intent) {
    		if(intent.getAction().equals("SwitchRegion")){
    			topMsgList.clear();
    			scheduledExecutorService.shutdown();
    	    	hasLoaded = false;
    	    	dotGroup.removeAllViews();
    	    	currentItem = 0;
    	    	lastItem = 0;
    	    	topMsgSize = -1;
    	    	topMsgViewList.clear();
    	    	bitmapList.clear();
    	    	topView.setVisibility(View.VISIBLE);
    	    	new LoadTopMsg().execute();
    		}
    	};
    };
    
    //非主界面中的fragment
    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when its manager has no fragment yet for that
		 * position.
		 */
		public Fragment getItem(int position) {
			Fragment fragment = new StoreFragment();
			Bundle args = new Bundle();
			args.putInt("storeStyle", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return indicatorTits[position % indicatorTits.length];
		}

		@Override
		public int getCount() {
			return indicatorTits.length;
		}
	}
	
    /**
     * Result codes: 0 means success, -1 means no region is stored or the fetch failed, and -3
     * means there is no network connection.
     */
    private class LoadTopMsg extends AsyncTask<Object,Object,Integer> {	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			topMsgList.clear();
		}
		
		@Override
		protected Integer doInBackground(Object... params) {
			if(InternetHandler.isConnect(getActivity())){
				mRegionID = SharedPreferencesHandler.getInt(getActivity(), "NowRegionID", -1);
					
				if(mRegionID != -1){
					String paramStr = "&regionid=" + String.valueOf(mRegionID);
					// topMsgList is passed to GetData.GetTopMsg, and its boolean result chooses
					// between 0 and -1. A success with zero entries hides the top area in
					// onPostExecute.
					if(GetData.GetTopMsg(getActivity(), topMsgList, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getNewsRegion", paramStr))
						return 0;
					else 
						return -1;
				}
				return -1;
			}
			return -3;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			switch(result){
				case 0:
					// topMsgSize is set only here, so ScrollTask begins moving the banner only
					// after a successful load.
					topMsgSize = topMsgList.size();
					if(topMsgSize > 0)
						ProcessTopMsgs();
					else
						topView.setVisibility(View.GONE);
				break;
			
				case -1:
					Toast.makeText(getActivity(), "下载商铺最新资讯失败", Toast.LENGTH_SHORT).show();
				break;
				
				case -3:
					Toast.makeText(getActivity(), "网络未连接，无法下载商铺最新资讯", Toast.LENGTH_SHORT).show();
				break;
				
			}
						
		}
	}
}

/*
 * Hosts a tab screen whose container swaps among a store list, a coupon list and a message list,
 * chosen through a radio group. On first creation onActivityCreated either starts
 * LoadStoreLablesInfo, whose onPostExecute calls Init once the application's parent label list is
 * non-empty, or calls Init directly, and then calls Listen. Init registers the region receiver,
 * picks the first child from HomePageFragment's static click flags and finally sets hasFragment.
 * Listen wires the icons, the radio group and a scroll-to-bottom listener that broadcasts a
 * load-more action for the current child. onResume honours later home-page clicks, and a
 * "SwitchRegion" broadcast drops the cached children and rebroadcasts to the current one.
 */
package cn.selnelin.mygod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.ObservableScrollView;

public class ShoppingFragment extends Fragment{
	private ImageView storeSearchImageView=null;
	/**
	 * Read by the scroll-to-bottom listener: while the flag for the current child is true, no
	 * load-more broadcast is sent. Being public static, each flag is shared by every instance and
	 * can be changed outside this class.
	 */
	public  static boolean shoppingFragmentStoreLoading=false;
	public  static boolean shoppingFragmentMsgLoading=false;
	public  static boolean shoppingFragmentCouponLoading=false;
	private ImageView storeMapImageView=null;
	private RadioGroup radioGroup=null;
	private StoreListFragment storeListFragment=null;
	private MsgsFragmentForShopping msgsFragmentForShopping=null;
	private CouponFragmentForShopping couponFragmentForShopping=null;
	/**
	 * Reused for every switch; each switch begins and commits its own transaction.
	 */
	private FragmentTransaction transaction;
	/**
	 * The three tag values are stored only in NowSelectFragment and compared only against each
	 * other.
	 */
	private static final int SHOPPING_MSGS_FRAGMENT_TAG=0;	
	private static final int SHOPPING_COUPONS_FRAGMENT_TAG=1;	
	private static final int SHOPPING_STORES_FRAGMENT_TAG=2;	
	private View rootView;
	/**
	 * Becomes true when onCreateView returns an existing rootView, so onActivityCreated skips
	 * loading and listener setup on later passes.
	 */
	private boolean hasloaded=false;
	private Intent intent=null;//广播意图
	private int NowSelectFragment=SHOPPING_STORES_FRAGMENT_TAG;//检查哪个fragment被选择了
	private ObservableScrollView scrollView;
	private Bundle bundle=null;//Bundle 参数
	/**
	 * Non-null means the receiver has been registered. Init registers it at most once, and
	 * onDestroy unregisters only in that case.
	 */
	private IntentFilter intentFilter=null;
	/**
	 * False until Init finishes. Before then the radio listener ignores checks and onResume leaves
	 * home-page clicks for Init.
	 */
	private boolean hasFragment=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated only once. Later calls return the same view, keeping its children,
		// and mark hasloaded.
		if(rootView==null){
			rootView=inflater.inflate(R.layout.shopping_fagment_layout, null);
			 scrollView= (ObservableScrollView) rootView.findViewById(R.id.shoppingFragmentScrollView);
			 storeSearchImageView=(ImageView)rootView.findViewById(R.id.storeSearchImageView);
			 radioGroup=(RadioGroup)rootView.findViewById(R.id.shoppingFragmentRadiogroup);
			 storeMapImageView=(ImageView)rootView.findViewById(R.id.storeMapImageView);
			
		}
		else{
		hasloaded=true;	
		}
		// A reused view may still be attached to its previous parent. Detaching it lets the
		// framework add it again without an IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent(); 
		if (parent != null) {  
		parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(hasloaded==false){
			// With no parent labels cached, Init waits for the fetch and runs from onPostExecute.
			// Listen runs right away either way, because hasFragment keeps its radio listener
			// inactive until Init is done.
			if ((((MainApplication)getActivity().getApplication()).GetStoreParentLableList().size()==0)) {
				new  LoadStoreLablesInfo().execute();
			}
			else {
				Init();
			}
			Listen();
		}
	}
	
	private void Init(){
		// Starts another fetch, while still building the screen, if any label list looks empty.
		// Because || short-circuits, the get(0) calls are reached only when the parent list is
		// non-empty.
		if ( (((MainApplication)getActivity().getApplication()).GetStoreParentLableList().size()==0) ||
				(((MainApplication)getActivity().getApplication()).GetStoreLableList().get(0).itemList.size()==0) ||
				(((MainApplication)getActivity().getApplication()).GetSortLableList().get(0).size()==0)) {
			 new  LoadStoreLablesInfo().execute();
		}
		//选择地区的代码
		if (intentFilter==null) {
			intentFilter=new IntentFilter();
			intentFilter.addAction("SwitchRegion");
			getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
		}
		// Touching tab 2 while it is already current scrolls this screen back to the top.
		// Returning false leaves the touch for the tab widget to handle as usual.
		TabHostActivity.mTabHost.getTabWidget().getChildAt(2).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (TabHostActivity.mTabHost.getCurrentTab()==2) {
					scrollView.smoothScrollTo(0, 0);			
				}
				return false;
			}
		});
		//首页的listview点击了item进入到商家的该分类信息列表
		if (HomePageFragment.isClickListViewHeader) {
			HomePageFragment.isClickListViewHeader=false;
			switch (HomePageFragment.whichListView) {
			case 0:
				if (storeListFragment==null) {
					storeListFragment=new StoreListFragment();
				}
				transaction=getFragmentManager().beginTransaction();
				transaction.replace(R.id.shoppingfragmentContainer, storeListFragment);
				transaction.commitAllowingStateLoss();
				radioGroup.check(R.id.storeRadioButton);
				storeSearchImageView.setVisibility(View.VISIBLE);
				storeMapImageView.setVisibility(View.VISIBLE);
				NowSelectFragment=SHOPPING_STORES_FRAGMENT_TAG;
				break;
			case 1:
				if (couponFragmentForShopping==null) {
					couponFragmentForShopping=new CouponFragmentForShopping();
					// Arguments are attached only when the child is first created; a reused
					// instance keeps the ones it already has.
					bundle=new Bundle();
					bundle.putInt("StoreHouseIdentify", 1);
					couponFragmentForShopping.setArguments(bundle);
				}
				transaction=getFragmentManager().beginTransaction();
				transaction.add(R.id.shoppingfragmentContainer, couponFragmentForShopping);
				transaction.commitAllowingStateLoss();
				radioGroup.check(R.id.couponRadioButton);
				NowSelectFragment=SHOPPING_COUPONS_FRAGMENT_TAG;
				storeSearchImageView.setVisibility(View.INVISIBLE);
				storeMapImageView.setVisibility(View.INVISIBLE);
				HomePageFragment.whichListView=0;
				break;
			case 2:
				if (msgsFragmentForShopping == null) {
					msgsFragmentForShopping=new MsgsFragmentForShopping();
					bundle=new Bundle();
					bundle.putInt("StoreHouseIdentify", 1);
					bundle.putString("storeuserid", "-1");
					msgsFragmentForShopping.setArguments(bundle);
				}
				transaction=getActivity().getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.shoppingfragmentContainer, msgsFragmentForShopping);
				transaction.commitAllowingStateLoss();
				storeSearchImageView.setVisibility(View.INVISIBLE);
				storeMapImageView.setVisibility(View.INVISIBLE);
				radioGroup.check(R.id.msgRadioButton);
				NowSelectFragment=SHOPPING_MSGS_FRAGMENT_TAG;
				HomePageFragment.whichListView=0;
				break;
			default:
				break;
			}	
		
		}
		
		else {
			// Without a home-page click the store list is shown by default.
			if (storeListFragment==null) {
				storeListFragment=new StoreListFragment();
			}
			transaction=getActivity().getSupportFragmentManager().beginTransaction();				
			transaction.replace(R.id.shoppingfragmentContainer, storeListFragment);
			transaction.commitAllowingStateLoss();
			radioGroup.check(R.id.storeRadioButton);
			NowSelectFragment=SHOPPING_STORES_FRAGMENT_TAG;

		}	
		// Set only after the radioGroup.check calls above, so a checked-change listener already
		// registered by Listen returns early for them instead of committing a second transaction.
		hasFragment=true;
	
	}
	
	private void Listen(){
	 // The search and map icons each open their own activity. They are only visible while the
	 // store list is shown.
	 storeSearchImageView.setOnClickListener(new View.OnClickListener() {
		 
		@Override
		public void onClick(View v) {
			intent=new Intent(getActivity(),MarketSearchActivity.class);
			getActivity().startActivity(intent);
			
		}
	});
	 storeMapImageView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			intent=new Intent(getActivity(),StoresMapActivity.class);
			getActivity().startActivity(intent);
			
		}
	});
	 radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (!hasFragment) {//商家分类还没加载好（Init还没执行），各fragment还不能显示
			return;
		}
		// Each case creates its child on first use and replaces the container's content with it.
		// The search and map icons are hidden for coupons and messages.
		switch (checkedId) {
		case R.id.storeRadioButton:
			if (storeListFragment==null) {
				storeListFragment=new StoreListFragment();
				
			}
			transaction=getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.shoppingfragmentContainer, storeListFragment);
			transaction.commitAllowingStateLoss();
			storeSearchImageView.setVisibility(View.VISIBLE);
			storeMapImageView.setVisibility(View.VISIBLE);
			NowSelectFragment=SHOPPING_STORES_FRAGMENT_TAG;
			break;
		case R.id.couponRadioButton:
			if (couponFragmentForShopping==null) {
				couponFragmentForShopping=new CouponFragmentForShopping();
				bundle=new Bundle();
				bundle.putInt("StoreHouseIdentify", 1);
				couponFragmentForShopping.setArguments(bundle);
			}
			transaction=getFragmentManager().beginTransaction();
			transaction.replace(R.id.shoppingfragmentContainer, couponFragmentForShopping);
			transaction.commitAllowingStateLoss();
			NowSelectFragment=SHOPPING_COUPONS_FRAGMENT_TAG;
			storeSearchImageView.setVisibility(View.INVISIBLE);
			storeMapImageView.setVisibility(View.INVISIBLE);
			break;
		case R.id.msgRadioButton:
			if (msgsFragmentForShopping == null) {
				msgsFragmentForShopping=new MsgsFragmentForShopping();
				bundle=new Bundle();
				bundle.putInt("StoreHouseIdentify", 1);
				bundle.putString("storeuserid", "-1");
				msgsFragmentForShopping.setArguments(bundle);
			}
			transaction=getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.shoppingfragmentContainer, msgsFragmentForShopping);
			transaction.commitAllowingStateLoss();
			storeSearchImageView.setVisibility(View.INVISIBLE);
			storeMapImageView.setVisibility(View.INVISIBLE);
			NowSelectFragment=SHOPPING_MSGS_FRAGMENT_TAG;
			break;

		default:
			break;
		}
		}
	});
	 
	 //scrollView滚动到底部时的事件监听
	 scrollView.setOnScrollToBottomLintener(new ObservableScrollView.OnScrollToBottomListener() {
		
		@Override
		public void onScrollBottomListener(boolean isBottom) {
			// isBottom false is ignored. Only the child named by NowSelectFragment is asked for
			// more data, and only while its loading flag is false.
			if (isBottom) {
				//发送消息通知各个fragment的listview需要更多的数据
				if (NowSelectFragment==SHOPPING_STORES_FRAGMENT_TAG) {
					if (shoppingFragmentStoreLoading==false) {
							intent=new Intent();					
							intent.setAction("LoadMoreStoreForShoppingFragment");
							getActivity().sendBroadcast(intent);
					}					
				}
				else if (NowSelectFragment==SHOPPING_COUPONS_FRAGMENT_TAG) {
					if (shoppingFragmentCouponLoading==false) {
							intent=new Intent();					
							intent.setAction("LoadMoreCouponForShoppingFragment");
							getActivity().sendBroadcast(intent);
					}
				}
				else if (NowSelectFragment==SHOPPING_MSGS_FRAGMENT_TAG) {
					if (shoppingFragmentMsgLoading==false) {		
							intent=new Intent();					
							intent.setAction("LoadMoreMsgForShoppingFragment");
							getActivity().sendBroadcast(intent);
					}
				}
			}
		}
	});
	
	 
	
}
	
	@Override
	public void onResume() {
		super.onResume();
		//商家分类还没加载好时，由加载后的Init打开首页点的列表
		if(HomePageFragment.isClickListViewHeader && hasFragment){
			HomePageFragment.isClickListViewHeader=false;
			if (radioGroup!=null) {
				switch (HomePageFragment.whichListView) {
				case 1:
					// Skipped when the requested child is already showing, so returning to this
					// tab does not rebuild it.
					if (NowSelectFragment!=SHOPPING_COUPONS_FRAGMENT_TAG) {
						if (couponFragmentForShopping==null) {
							couponFragmentForShopping=new CouponFragmentForShopping();
							bundle=new Bundle();
							bundle.putInt("StoreHouseIdentify", 1);
							couponFragmentForShopping.setArguments(bundle);
						}
						transaction=getFragmentManager().beginTransaction();
						if (hasFragment) {
							transaction.replace(R.id.shoppingfragmentContainer, couponFragmentForShopping);
						}
						else {
							transaction.add(R.id.shoppingfragmentContainer, couponFragmentForShopping);
						}
						transaction.commitAllowingStateLoss();
						NowSelectFragment=SHOPPING_COUPONS_FRAGMENT_TAG;
						storeSearchImageView.setVisibility(View.INVISIBLE);
						storeMapImageView.setVisibility(View.INVISIBLE);
						radioGroup.check(R.id.couponRadioButton);
					}
					break;
				case 2:
					if (NowSelectFragment!=SHOPPING_MSGS_FRAGMENT_TAG) {
						if (msgsFragmentForShopping==null) {
							msgsFragmentForShopping=new MsgsFragmentForShopping();
							bundle=new Bundle();
							bundle.putInt("StoreHouseIdentify", 1);
							bundle.putString("storeuserid", "-1");
							msgsFragmentForShopping.setArguments(bundle);
						}
						transaction=getActivity().getSupportFragmentManager().beginTransaction();
						if (hasFragment) {
							transaction.replace(R.id.shoppingfragmentContainer, msgsFragmentForShopping);
						}
						else {
							transaction.add(R.id.shoppingfragmentContainer, msgsFragmentForShopping);
						}
						transaction.commitAllowingStateLoss();						
						storeSearchImageView.setVisibility(View.INVISIBLE);
						storeMapImageView.setVisibility(View.INVISIBLE);
						NowSelectFragment=SHOPPING_MSGS_FRAGMENT_TAG;
						radioGroup.check(R.id.msgRadioButton);
					}
					break;

				default:
					break;
				}
			}
			// Cleared whether or not a switch happened, so a later resume does not repeat the
			// choice.
			HomePageFragment.whichListView=0;
		}		
	} 
	
	
	/**
	 * Fetches the label lists off the main thread. doInBackground returns 0 on success, -1 when
	 * GetData.GetStoreLables returns false, and -3 when there is no connection.
	 */
	private class LoadStoreLablesInfo extends AsyncTask<String, String, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			Integer i;
			if(InternetHandler.isConnect(getActivity()))
			{
				//本地有缓存文件时，把保存的版本号加到网络请求参数中
				String version="";
				boolean hasFile = FileOperation.isFileExist
						   (FileOperation.getSDFolderPath("AppLife/data/") +"/" + "storeLableJson");
				if (hasFile) {
					int storeLablesVersion = SharedPreferencesHandler.getInt(getActivity(), 
							"StoreLableVersion", -1);
					if (storeLablesVersion != -1) {
						version = "&version=" +storeLablesVersion;
					}
				}
				// Receives the application's three label lists, the request URL and the version
				// suffix. Its boolean result becomes 0 or -1.
				if(GetData.GetStoreLables(
								getActivity(), 
								((MainApplication)getActivity().getApplication()).GetStoreParentLableList(),
								((MainApplication)getActivity().getApplication()).GetStoreLableList(), 
								((MainApplication)getActivity().getApplication()).GetSortLableList(),
								InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=storemerchant",
								version))
				{
					i = 0;
				}
				else {
					i = -1;
				}
			}
			else 
			{
				i=-3;
			}			
			return i;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			//没有加载到分类时不再Init（Init会再次加载，无休止地重试）
			if (((MainApplication)getActivity().getApplication()).GetStoreParentLableList().size()>0) {
				Init();
			}
		}
	}
	
	/**
	 * On "SwitchRegion" the three cached children are dropped, so the next radio selection builds
	 * fresh instances. The child still in the container is told through a broadcast named after
	 * it. In the coupons branch the coupon radio button is also checked again.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if (action.equals("SwitchRegion")) {
					storeListFragment=null;
					msgsFragmentForShopping=null;
					couponFragmentForShopping=null;
					if (NowSelectFragment==SHOPPING_STORES_FRAGMENT_TAG) {						
						intent=new Intent();
						intent.setAction("storeListFragment");
						getActivity().sendBroadcast(intent);
						msgsFragmentForShopping=null;
						couponFragmentForShopping=null;	
					}
					else if (NowSelectFragment==SHOPPING_COUPONS_FRAGMENT_TAG) {
						radioGroup.check(R.id.couponRadioButton);
						intent=new Intent();
						intent.setAction("couponFragmentForShopping");		
						getActivity().sendBroadcast(intent);			
						storeListFragment=null;
						msgsFragmentForShopping=null;	
					}
					else if (NowSelectFragment==SHOPPING_MSGS_FRAGMENT_TAG) {
						intent=new Intent();
						intent.setAction("msgsFragmentForShopping");
						getActivity().sendBroadcast(intent);	
						storeListFragment=null;
						couponFragmentForShopping=null;
					}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		//注销广播（Init时注册的）
		if (intentFilter!=null) {
			getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
		}
	}

}

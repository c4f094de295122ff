/*
 * Shows one store's home page: a header with the store's images, introduction, phone, address and
 * counters, plus a tab area that swaps between message, goods and coupon fragments. The flow
 * starts in onCreate, which calls Init and then Listen. Init reads the launch extras, registers a
 * refresh receiver and starts LoadingStoreBaseInfo. When the load succeeds, Processing fills the
 * header from mStoreHomeData. The identify extra picks the mode. With 0 the title button publishes
 * content for the selected tab, and the store can be edited. With any other value the title button
 * stows or unstows the store. NowSelectFragment ties the tabs, the title button and
 * scroll-to-bottom paging together. Static fields expose the current instance, the store name and
 * the per-tab loading flags to other classes.
 */
package cn.selnelin.mygod;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.Paipai.PaipaiHomeActivity;
import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.store.SetupStore2Activity;
import cn.selnelin.utils.CommonOperate;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.ObservableScrollView;

import com.actionbarsherlock.app.SherlockActivity;

public class StoreHouseActivity extends SherlockActivity 
									implements ObservableScrollView.Callbacks {
	
	public TextView titleView = null;
	public ImageView imageButton1 = null, imageButton2 = null;
	
	private ObservableScrollView scrollView = null;
    private View view0, view1;
    
    private ProgressDialog progressDialog = null;
    
    ImageView storeBg = null, storeLogo = null;
    TextView storeName = null;
    ImageView editStoreIV = null;
    
    TextView storeIntro = null, storePhone = null, storeAddr = null;
    View storePhoneView = null, storeAddrView = null;
    
    RadioGroup radioGroup1 = null;
    
    /**
     * The three tab constants are the values NowSelectFragment can hold; both the title-button
     * handler and the scroll-to-bottom handler branch on them.
     */
    private static final int STORE_MSGS_FRAGMENT_TAG = 0;//商户主页消息的标志
    private static final int STORE_GOODS_FRAGMENT_TAG = 1;//商户商品的标志
    private static final int STORE_COUPONS_FRAGMENT_TAG = 2;//商户优惠券的标志
    
    /**
     * Each fragment is created lazily the first time its tab is selected and then reused on later
     * switches, so its arguments are set only once.
     */
    private StoreMsgsFragment storeMsgsFragment = null;//商户主页消息的实例
    private StoreCouponsFragment storeCouponsFragment = null;//商户优惠券的实例
    private StoreGoodsFragment_Storekeeper storeGoodsFragment_Storekeeper = null;//商户商品的实例
    private StoreGoodsFragment_Storeshoper storeGoodsFragment_Storeshoper = null;//商户商品的实例
    
    private String strName = "";
    private StoreHomeData mStoreHomeData = new StoreHomeData();
    /**
     * This field is static, so every new StoreHouseActivity overwrites the store ID seen by all
     * other code that reads it.
     */
    public static String strStoreID = "";
    public String mStoreKeeper_UserID = "";
    
    private Intent intent = null;
    private Bundle bundle = null;
    private FragmentTransaction transaction;
    
    private int NowSelectFragment = STORE_MSGS_FRAGMENT_TAG;//当前选中的Fragment,用于区分上拉加载哪一个
    
    private IntentFilter intentFilter = null;
    
    /**
     * Set from the StoreHouseIdentify extra: 0 selects storekeeper mode; 1 and the default -1 both
     * take the visitor branches of the title button, but only 1 shows the stow button or pages
     * goods.
     */
    private int identify;
    private String strBitmapText = "";
    
    private TextView visitCountTextView = null;//浏览人数
    private TextView stowCountTextView = null;//收藏人数
    private TextView calledCountTextView = null;//拨电话

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, while the custom title layout
		// can only be installed after setContentView; swapping these two steps breaks the title
		// bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 定义标题栏
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.storehouse_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		Init();
		Listen();
		
	}
	
	/**
	 * Binds the custom title bar. The right-hand button's action is decided at click time, from
	 * identify and the tab currently selected, so one listener serves every mode.
	 */
	public void TitleOperation(){
    	titleView = (TextView)findViewById(R.id.titleTextView);
    	imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
    	imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
    	
    	titleView.setText("商户主页");
    	
    	imageButton1.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    	
    	imageButton2.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// In storekeeper mode, the click opens the publishing screen for the visible tab.
				// On the messages tab it opens the photo-posting home, on goods it opens
				// add-goods, and on coupons it opens coupon distribution.
				if(identify == 0){
					
					if(NowSelectFragment == STORE_MSGS_FRAGMENT_TAG){
						//跳到拍拍
						Intent intent = new Intent( StoreHouseActivity.this , PaipaiHomeActivity.class );
						// Integer.valueOf requires strStoreID to be a decimal integer string here;
						// a null or non-numeric ID throws instead of starting the activity.
						intent.putExtra("storeId", Integer.valueOf(strStoreID));
						startActivity(intent);
					}
					else if(NowSelectFragment == STORE_GOODS_FRAGMENT_TAG){
						//跳到添加商品
						Intent intent = new Intent( StoreHouseActivity.this , AddGoodsActivity.class );
						intent.putExtra("storeID", strStoreID );
						StoreHouseActivity.this.startActivity(intent);
					}
					else if(NowSelectFragment == STORE_COUPONS_FRAGMENT_TAG){
						//跳到优惠券分发
						Intent intent = new Intent(StoreHouseActivity.this , DistributeCouponActivity.class);
						intent.putExtra("storeID", strStoreID );
            			intent.putExtra("storename",strName);//存储店铺名称
            			StoreHouseActivity.this.startActivity(intent);
					}
					
				}
				else{
					// In visitor mode, stowing needs a logged-in user. Otherwise the user sees a
					// toast and is sent to the login screen, and the store's state stays as it
					// was.
					boolean IsLogIn = SharedPreferencesHandler.getBoolean(StoreHouseActivity.this, "LonInState", false );
		        	if(IsLogIn){
		        		Stow(SharedPreferencesHandler.getString(StoreHouseActivity.this, "UserID" , "" ) , 
		        			String.valueOf(mStoreHomeData.ID));
		        	}
		        	else{
		        		Toast.makeText(StoreHouseActivity.this, "登录后方可进行店铺收藏操作", Toast.LENGTH_SHORT).show();
		    			Intent intent = new Intent(StoreHouseActivity.this , LoginActivity.class );
		    			StoreHouseActivity.this.startActivity(intent);
		        	}
				}
			}
		});
    	
	}
	
	/**
	 * Wires views, reads extras, starts the base-info load and shows the messages fragment. The
	 * progress dialog cannot be cancelled and stays up until LoadingStoreBaseInfo finishes,
	 * whatever its result.
	 */
	private void Init(){
		TitleOperation();
		
		progressDialog = new ProgressDialog(StoreHouseActivity.this);
        progressDialog.setMessage("正在加载");
        progressDialog.setCancelable(false);
        progressDialog.show();
		
        instance = this;
        
    	Intent intent = this.getIntent();
    	strName = intent.getStringExtra("storeName");
    	strStoreID = intent.getStringExtra("storeId");
    	// A missing extra yields -1, which behaves like visitor mode for the title button but
    	// neither shows it nor allows goods paging.
    	identify = intent.getIntExtra("StoreHouseIdentify" , -1);
    	mStoreKeeper_UserID = intent.getStringExtra("storeuserid");
    	
		view0 = findViewById(R.id.view0);
        view1 = findViewById(R.id.view1);
        
        scrollView = (ObservableScrollView) findViewById(R.id.storehouseScrollView);
        scrollView.setCallbacks(this);
        
        storeBg = (ImageView) findViewById(R.id.storebgIV);
        storeLogo = (ImageView) findViewById(R.id.storeLogo);
        storeName = (TextView) findViewById(R.id.storeName);
        editStoreIV = (ImageView) findViewById(R.id.editStoreIV);
        
        visitCountTextView = (TextView) findViewById(R.id.visitCountTextView);
        stowCountTextView = (TextView) findViewById(R.id.stowCountTextView);
        calledCountTextView = (TextView) findViewById(R.id.calledCountTextView);
        
        storeIntro = (TextView) findViewById(R.id.storeIntro);
        storePhone = (TextView) findViewById(R.id.phoneNumTV);
        storeAddr = (TextView) findViewById(R.id.addrTV);
        storePhoneView = findViewById(R.id.storePhoneLayout);
        storeAddrView = findViewById(R.id.storeAddrLayout);
        
        radioGroup1 = (RadioGroup) findViewById(R.id.storeHouseRadiogroup1);
        
        // Checking the messages button here, before Listen attaches the change listener, selects
        // the tab without triggering a second fragment replace.
        radioGroup1.check(R.id.msgRadioButton1);//设置消息的radioButton开始就被选中
        
        if(identify == 0){
        	//显示发布按钮
        	imageButton2.setVisibility(View.VISIBLE);
        	strBitmapText = "发布";
        	imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(StoreHouseActivity.this,strBitmapText));
    		
        	//修改编辑按钮,编辑店铺信息
        	editStoreIV.setVisibility(View.VISIBLE);
        	
        	titleView.setText("我的商户");
        	
            editStoreIV.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				//编辑店铺信息
    				Intent intent = new Intent( StoreHouseActivity.this , SetupStore2Activity.class );
    				intent.putExtra("storeId", strStoreID );
    	        	StoreHouseActivity.this.startActivity(intent);
    			}
    		});
        }
        
        //动态注册BroadcastReceiver
        if(intentFilter == null){
        	intentFilter = new IntentFilter();
	        intentFilter.addAction("Commented");
	        intentFilter.addAction("UpdateStoreHouse");
	        this.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
        }
        
        //加载店铺基本信息
        new LoadingStoreBaseInfo().execute();
        
        //初始时，进入显示商户消息界面
	    transaction = this.getFragmentManager().beginTransaction();
	    if (null == storeMsgsFragment) {
        	storeMsgsFragment = new StoreMsgsFragment();
            bundle=new Bundle();
            bundle.putString("storeId", strStoreID);//存储店铺的ID
            bundle.putInt("StoreHouseIdentify" , identify );
            bundle.putString("storeuserid", mStoreKeeper_UserID );
            bundle.putString("storeName", strName);//存储店铺名称
            storeMsgsFragment.setArguments(bundle);
		}
	    //用add(添加)
	    if (getFragmentManager().findFragmentById(R.id.frameLayoutContainer) == null)//重建时已恢复原来的界面
	    	transaction.add(R.id.frameLayoutContainer, storeMsgsFragment );
		transaction.commit();
	}
	
	/**
	 * Attaches the remaining listeners: paging on scroll-to-bottom, sticky-bar repositioning, and
	 * clicks for the logo, phone, address and tabs.
	 */
	private void Listen(){
		
		//滑动到底自动刷新数据
		scrollView.setOnScrollToBottomLintener(new ObservableScrollView.OnScrollToBottomListener() {

			@Override
			public void onScrollBottomListener(boolean isBottom) {
				// At the bottom, a load-more broadcast goes only to the active tab's fragment, and
				// only while that tab's static loading flag is false; this prevents duplicate page
				// requests while one is in flight. Goods paging is sent only in visitor mode
				// (identify 1).
				if (isBottom) {
    				if(NowSelectFragment == STORE_MSGS_FRAGMENT_TAG){
    					if(!msgLoading){
    						intent = new Intent();
    	    				intent.setAction("LoadMoreMsgs");
    	    				StoreHouseActivity.this.sendBroadcast(intent);
    					}
    				}else if(NowSelectFragment == STORE_COUPONS_FRAGMENT_TAG){
        				if(!couponLoading){
        					intent = new Intent();
    	    				intent.setAction("LoadMoreCoupon");
    	    				StoreHouseActivity.this.sendBroadcast(intent);
        				}
    			    }else if(NowSelectFragment == STORE_GOODS_FRAGMENT_TAG ){
    			    	if(!goodsLoading && identify == 1){
    			    		intent = new Intent();
    	    				intent.setAction("LoadMoreGoods");
    	    				StoreHouseActivity.this.sendBroadcast(intent);
    			    	}
    			    }
				}
			}

			
		});
		
		//布局变化时更新悬浮栏的位置
		findViewById(R.id.parent_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The header height can change after data loads or images arrive. Re-applying the
                // current scroll offset keeps the floating bar aligned with its placeholder.
                onScrollChanged(scrollView.getScrollY());
            }
        });
		
		//查看大图
		storeLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The viewer gets one-element arrays with the thumbnail and full-size logo URLs,
				// and starts at index 0.
				intent = new Intent(StoreHouseActivity.this,MessageImagesViewPagerActivity.class);
				intent.putExtra("MessageImages", new String[]{
						mStoreHomeData.storeLogo});//小图
				intent.putExtra("BigImages", new String[]{
						mStoreHomeData.storeBigLogo});//大图
				intent.putExtra("ID", 0);
				StoreHouseActivity.this.startActivity(intent);
			}
		});
		 
		//打电话
		storePhoneView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts a phone call to the store, then posts a call-count increment; the
				// server's reply text is read into a throwaway StringBuilder.
				CommonOperate.startThePhone(StoreHouseActivity.this, mStoreHomeData.storePhoneNum);
				PostData1 postData = new PostData1( InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=addcallnumber" , 
						new String[]{"storeid"},	new String[]{strStoreID});
				postData.postBringString(new StringBuilder());
			}
		});
		
		//查看地图
		storeAddrView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(StoreHouseActivity.this, SingleStoreMapActivity.class);
				intent.putExtra("SelectAddr", false);//已有地址，不用选择
				// Both coordinates must parse as doubles; a null or non-numeric lon or lat throws
				// NumberFormatException before the map opens.
				intent.putExtra("lon", Double.parseDouble(mStoreHomeData.lon));
				intent.putExtra("lat", Double.parseDouble(mStoreHomeData.lat));
				StoreHouseActivity.this.startActivity(intent);
			}
		});
		
		//指定radiogroup中一个radiobutton被选中时的切换
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case relabels the storekeeper's title button, reuses or creates the tab's
				// fragment, replaces the container content and records NowSelectFragment. Paging
				// and the title button depend on that last step to know which tab is active.
				switch (checkedId) {
				case R.id.msgRadioButton1://消息
					if(identify == 0){
						strBitmapText = "发布";
						imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(StoreHouseActivity.this,strBitmapText));
					}
					
					if (null == storeMsgsFragment) {
			        	storeMsgsFragment = new StoreMsgsFragment();
			            bundle=new Bundle();
			            bundle.putString("storeId", strStoreID);//存储店铺的ID
			            bundle.putInt("StoreHouseIdentify" , identify );
			            bundle.putString("storeuserid", mStoreKeeper_UserID );
			            bundle.putString("storeName", strName);//存储店铺名称
			            storeMsgsFragment.setArguments(bundle);
					}
				    transaction = getFragmentManager().beginTransaction();
				    transaction.replace(R.id.frameLayoutContainer, storeMsgsFragment);
					transaction.commit();
					
					NowSelectFragment = STORE_MSGS_FRAGMENT_TAG;
					break;
				// The goods tab always uses the storekeeper variant of the goods fragment;
				// identify is passed in its arguments for both modes.
				case R.id.goodsRadioButton1://商品

					if(identify == 0){
						strBitmapText = "添加商品";
						imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(StoreHouseActivity.this,strBitmapText));
					}
					
					if(null == storeGoodsFragment_Storekeeper){
						storeGoodsFragment_Storekeeper = new StoreGoodsFragment_Storekeeper();
		            	bundle = new Bundle();
		            	bundle.putString("storeId", strStoreID);//存储店铺的ID
		            	bundle.putInt("StoreHouseIdentify" , identify );
		            	bundle.putString("storeuserid", mStoreKeeper_UserID );
		            	bundle.putString("storeName", strName);//存储店铺名称
		            	storeGoodsFragment_Storekeeper.setArguments(bundle);
					}
			        transaction = getFragmentManager().beginTransaction();
				    transaction.replace(R.id.frameLayoutContainer, storeGoodsFragment_Storekeeper);
				    transaction.commit();
				    
				    NowSelectFragment = STORE_GOODS_FRAGMENT_TAG;
					break;
				case R.id.couponRadioButton1://优惠券
					
					if(identify == 0){
						strBitmapText = "发布";
						imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(StoreHouseActivity.this,strBitmapText));
					}
					
					if(null == storeCouponsFragment){
						storeCouponsFragment = new StoreCouponsFragment();
		            	bundle = new Bundle();
		            	bundle.putString("storeId", strStoreID);//存储店铺的ID
		            	bundle.putInt("StoreHouseIdentify" , identify );
		            	bundle.putString("storeName", strName);//存储店铺名称
		        		storeCouponsFragment.setArguments(bundle);
					}
			        transaction = getFragmentManager().beginTransaction();
				    //替换掉framelayout中的内容
				    transaction.replace(R.id.frameLayoutContainer, storeCouponsFragment);
				    transaction.commit();
				    
				    NowSelectFragment = STORE_COUPONS_FRAGMENT_TAG;
					break;
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread after a successful load and copies mStoreHomeData into the header
	 * views.
	 */
	void Processing(){
		if(identify == 1){
		    //显示收藏按钮
        	imageButton2.setVisibility(View.VISIBLE);
        	// The label shows the action the next click will perform: already stowed shows unstow,
        	// otherwise stow.
        	if(mStoreHomeData.hasStowed)//显示“取消收藏”
        		imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(StoreHouseActivity.this,"取消收藏"));
        	else 
        		imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(StoreHouseActivity.this,"收藏"));
		}
		
        //异步加载防止黏滞
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			
			@Override
			public void imageLoaded( int position , Bitmap imageDrawable) {
				// The negative position values act as keys that route each decoded bitmap to a
				// view: -1 goes to the background and -2 to the logo. Any exception while setting
				// the bitmap is swallowed.
				try {
					if(position == -1){
						storeBg.setImageBitmap(imageDrawable);
					}else if(position == -2){
						storeLogo.setImageBitmap(imageDrawable);
					}
				} catch (Exception e) {
				}
			}
		});
		
		String url = mStoreHomeData.storeBG;
		// Each cached image file is named by the MD5 of its URL under AppLife/img/, so the same
		// URL maps to the same file every time.
		String fileName = MD5.getMD5Str(url);
		
		mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"),
									fileName, url );
		
		url = mStoreHomeData.storeLogo;
		fileName = MD5.getMD5Str(url);
		
		mImageTask.get(-2, FileOperation.getSDFolderPath("AppLife/img/"),
									fileName, url );
		
		//设置商户名称给商户动态
		mStoreName = mStoreHomeData.storeName;
		
		storeIntro.setText(mStoreHomeData.storeIntro);
        storePhone.setText(mStoreHomeData.storePhoneNum);
        storeAddr.setText(mStoreHomeData.storeAddr);
        storeName.setText(mStoreHomeData.storeName);
        
        visitCountTextView.setText(String.valueOf(mStoreHomeData.visitCount));
		stowCountTextView.setText(String.valueOf(mStoreHomeData.stowedCount));
		calledCountTextView.setText(String.valueOf(mStoreHomeData.calledCount));
        
	}
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(mRefreshBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // Pins the floating bar by using the larger of the placeholder's top and the scroll
        // offset. For example, with view0 top 300: scrollY 120 gives 300, so the bar stays at its
        // placeholder; scrollY 500 gives 500, so it follows the scroll offset.
        view1.setTranslationY(Math.max(view0.getTop(), scrollY));
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent() {
    }
    
    /**
     * Fetches the store's home data off the UI thread. It reports -3 for no network, -1 when the
     * fetch fails and 0 on success, and onPostExecute turns each code into a toast or a Processing
     * call.
     */
    private class LoadingStoreBaseInfo extends AsyncTask<String, String, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
		}

		@Override
		protected Integer doInBackground(String... params) {
		    if (!InternetHandler.isConnect(StoreHouseActivity.this)) {
				// 网络未连接
				return -3;
			} else {
				// When logged in, the user ID is appended after the store ID, for example
				// "&storeid=12&userid=34". Otherwise only the store ID is sent.
				String paramStr = "";
				boolean IsLogIn = SharedPreferencesHandler.getBoolean(StoreHouseActivity.this, "LonInState", false );
            	if(IsLogIn){
            		//已登录时带上用户ID
            		paramStr = "&storeid="+strStoreID+"&userid="+SharedPreferencesHandler.getString(StoreHouseActivity.this, "UserID");
            	}
            	else{
            		//未登录
            		paramStr = "&storeid="+strStoreID;
            	}
				
				String url = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getStorezhuxin";
				
				// mStoreHomeData is handed to the fetch, and Processing later reads from that same
				// object, so the result is shared rather than returned.
				return GetData.GetStoreHomeData(StoreHouseActivity.this, mStoreHomeData, url, paramStr) ? 0 : -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(StoreHouseActivity.this, "网络未连接，请连接网络", Toast.LENGTH_SHORT).show();
				break;

			case -1:
				Toast.makeText(StoreHouseActivity.this, "无更多数据", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				
				Processing();
				
				break;
			default:
				break;
			}
			
			// The dialog is dismissed on every result code, including failures, so the page never
			// stays blocked behind it.
			progressDialog.dismiss();
		}
    	
    }
    
    /**
	 * 当前的商户主页实例
	 */
	public static StoreHouseActivity instance = null;
	public static String mStoreName = "";//当前页面的店铺名称
	
	public static boolean msgLoading = false;//是否正在加载商家消息
	public static boolean couponLoading = false;//是否正在加载商家优惠券
	public static boolean goodsLoading = false;//是否正在加载商家商品
	
	/**
	 * Reloading the base info on UpdateStoreHouse also reruns Processing, which refreshes the
	 * counters, images and stow label shown in the header.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			if(arg1.getAction().equals("UpdateStoreHouse")){
				
				new LoadingStoreBaseInfo().execute();
			}
			
		}
	};
	
	public static String[] firstLevelArray = null;
	public static String[][] secondLevelArray = null;
	
	/**
	 * Toggles the store's presence in the user's stow list. The endpoint, the toast and the new
	 * button label are all chosen from the stow state held before the request.
	 */
	private void Stow(String strUserID,String strStoreID){
		
		String postURL;
    	final String strToastText;
    	final String changeText;
    	// While stowed, the remove endpoint is used and the button will read stow afterward;
    	// otherwise the add endpoint is used and it will read unstow.
    	if(mStoreHomeData.hasStowed){
    		postURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=collectiondel";
    		strToastText = "已从‘我的收藏’中移除商家";
    		changeText = "收藏";
    	}else {
    		postURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=collectionadd";
    		strToastText = "收藏商家成功,可到‘我的收藏’中直接浏览";
    		changeText = "取消收藏";
    	}
    	
		PostData1 postData = new PostData1( postURL , 
											new String[]{"userid" , "storeid" },
											new String[]{ strUserID , strStoreID } );
		postData.postBringString(new StringBuilder());
		
		postData.setonPostOK(new PostData1.PostOKListener() {
			
			@Override
			public void onPostOK() {
				Toast.makeText(StoreHouseActivity.this, strToastText, Toast.LENGTH_SHORT).show();
				imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(StoreHouseActivity.this,changeText));
				
				intent = new Intent();
				// The broadcast is picked from hasStowed before it is flipped. So true here means
				// the store was just removed, and the stow list drops the item; false means it was
				// just added, and the list refreshes.
				if(mStoreHomeData.hasStowed)//当前ImageButton2的字样为‘收藏’
					intent.setAction("RemoveItemFromStowList");//更新收藏列表
				else intent.setAction("RefreshStowList");
				sendBroadcast(intent);
				
				// The flip happens only on success, keeping hasStowed in step with the label just
				// set. A failed post leaves both unchanged, so the next click retries the same
				// action.
				mStoreHomeData.hasStowed = !mStoreHomeData.hasStowed;
			}
		});

		postData.setonPostFail(new PostData1.PostFailListener() {
			
			@Override
			public void onPostFail() {
				Toast.makeText(StoreHouseActivity.this, "操作失败,请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		});
	}
}

package cn.selnelin.mygod;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.TwoDimensionCodeScan.CaptureActivity;
import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.adapter.MyStoreListAdapter;
import cn.selnelin.applife.MainActivity;
import cn.selnelin.applife.R;
import cn.selnelin.applife.RegisterActivity;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.base.MainFragmentBase;
import cn.selnelin.control.GetDataFromServer;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.store.SetupStore2Activity;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.Share;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.VersionInfo;
import cn.selnelin.view.MyListView;
import cn.selnelin.view.RoundedImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的-碎片类
 * 
 */
public class MoreFragment extends MainFragmentBase {
	private final static int UNAUDIT = 0;
	private final static int AUDITED = 1;
	private final static int WEIDIAN = 2;

	public static List<HashMap<String, Object>> myStoresList = new ArrayList<HashMap<String, Object>>();
	public static int totalUnread_StoreOrder = 0;// 未处理订单数
	public static int[] unReadOrder = new int[1];// 未处理订单数
	public static boolean noTip = false;

	private PullToRefreshScrollView scrollView = null;
	private View rootView; // 缓存Fragment view
	private boolean hasloaded = false;
	private MyStoreListAdapter storesAdapter;
	private List<HashMap<String, Object>> tempMyStoresList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> otherList = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> countInfoHM = new HashMap<String, Object>();
	private boolean isLoaded = false;
	private RelativeLayout storeHeadView = null;
	private ImageView setupStoBtn = null;
	private int selectedStoreID = -1;

	private RoundedImageView countLogo = null;
	private TextView countName = null;
	private TextView countPhone = null;
	private TextView myRegionName = null;
	private Button loginBtn = null;
	private Button registerBtn = null;
	private View loginRegView = null;
	private RelativeLayout countInfoLayout = null;

	private View couponOrderView = null;
	private View couponView = null;
	private View myOrderView = null;
	private View stowView = null;
	private View openStoreView = null;
	private TextView unreadOrderTextView = null;

	private MyListView myStoresListView;
	private MyListView otherListView;

	private MyAdapter otherListAdapter;

	private String[] otherListText = { "扫一扫", "版本更新", "意见反馈", "呼朋唤友", "关于应用",
			"二维码图", "应用" };

	private int[] otherListIcon = { R.drawable.scan_logo,
			R.drawable.my_update_logo, R.drawable.my_praise_logo,
			R.drawable.my_share_logo, R.drawable.my_about_logo,
			R.drawable.my_twodimension_logo, R.drawable.logo };

	private int storeListClickItem = -1;
	private boolean isLoading = false;
	private boolean isRefresh = false;
	private Intent intent = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.morefragment_layout, null);
		} else {
			hasloaded = true;
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!hasloaded) {
			Init();
			Listen();
		}
	}

	private void Init() {
		scrollView = (PullToRefreshScrollView) getView().findViewById(
				R.id.moreFragment_scrollView);
		countInfoLayout = (RelativeLayout) getView().findViewById(
				R.id.countRelativeLayout);
		countLogo = (RoundedImageView) getView().findViewById(R.id.countLogo);
		countLogo.setCornerRadius(90);
		countName = (TextView) getView().findViewById(R.id.countName);
		countPhone = (TextView) getView().findViewById(R.id.phoneCount);
		myRegionName = (TextView) getView().findViewById(R.id.myRegionTextView);
		loginBtn = (Button) getView().findViewById(R.id.loginBtn);
		registerBtn = (Button) getView().findViewById(R.id.registerBtn);
		loginRegView = getView().findViewById(R.id.loginRegView);
		setupStoBtn = (ImageView) getView().findViewById(R.id.setupStoreBtn);
		myStoresListView = (MyListView) getView().findViewById(
				R.id.myStoresListView);
		otherListView = (MyListView) getView().findViewById(R.id.otherLV);
		storeHeadView = (RelativeLayout) getView().findViewById(
				R.id.storeHeadLayout);
		couponOrderView = getView().findViewById(R.id.couponOrderView);
		couponView = getView().findViewById(R.id.couponView);
		myOrderView = getView().findViewById(R.id.myOrderView);
		stowView = getView().findViewById(R.id.stowView);
		openStoreView = getView().findViewById(R.id.openStoreView);
		unreadOrderTextView = (TextView)getView().findViewById(
				R.id.unreadOrderTextView);

		// 设置下拉刷新
		scrollView.setMode(Mode.PULL_FROM_START);

		for (int i = 0; i < otherListText.length; i++) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("storeName", otherListText[i]);
			hashMap.put("storeImage", otherListIcon[i]);
			otherList.add(hashMap);
		}
		otherListAdapter = new MyAdapter(getActivity(), otherList,
				R.layout.otherlist_item_layout, new String[] { "storeName",
						"storeImage" }, new int[] { R.id.listName, R.id.listLogo });
		otherListView.setAdapter(otherListAdapter);

		storesAdapter = new MyStoreListAdapter(getActivity(), myStoresList);
		myStoresListView.setAdapter(storesAdapter);

		// 注册更新数据广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UpdateMyCountInfo");
		intentFilter.addAction("ChangeCount");
		intentFilter.addAction("RefreshStoreOrder");
		intentFilter.addAction("RefreshStoreUnreadCommentCount");
		getActivity().registerReceiver(mUpdateCountBroadcastReceiver,
				intentFilter);

	}

	private void Listen() {

		scrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						if (!isLoading) {
							if (SharedPreferencesHandler.getBoolean(
									getActivity(), "LonInState", false)) {
								isRefresh = true;
								new LoadingMyStoreList().execute();

							} else {
								scrollView.onRefreshComplete();
							}
						}
					}
				});

		TabHostActivity.mTabHost.getTabWidget().getChildAt(3)
				.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						if (TabHostActivity.mTabHost.getCurrentTab() == 3) {
							if (!isLoading && SharedPreferencesHandler.getBoolean(getActivity(),"LonInState", false)) {
								if (!scrollView.isRefreshing()) {
									//滚动到头部
									scrollView.getRefreshableView().smoothScrollTo(0, 0);
									//手动设置pull to refresh 为刷新状态
									scrollView.setRefreshing();
									isRefresh = true;
									new LoadingMyStoreList().execute();
								}
							}
						} 
						return false;
					}
				});

		myStoresListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (Integer.valueOf(
						myStoresList.get(arg2).get("status").toString())
						.intValue() == AUDITED) {
					if(Integer.valueOf(
						myStoresList.get(arg2).get("storeStyle").toString())
						.intValue() == WEIDIAN){
						intent = new Intent(getActivity(),WebviewActivity.class);
						intent.putExtra("storeId", myStoresList.get(arg2).get("storeId").toString());
						intent.putExtra("isWeidian", true);
						intent.putExtra("url", myStoresList.get(arg2).get("storeUrl").toString());
						intent.putExtra("title", myStoresList.get(arg2).get("storeName").toString());
						storeListClickItem = arg2;
					}else{
						intent = new Intent(getActivity(),
								StoreHouseActivity.class);
						intent.putExtra("StoreHouseIdentify", 0);
						intent.putExtra("storeId", myStoresList.get(arg2).get("storeId").toString());
						intent.putExtra("storeName", myStoresList.get(arg2).get("storeName").toString());
						intent.putExtra("url", InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getStorezhu&storeid=" + myStoresList.get(arg2).get("storeId").toString());
						storeListClickItem = arg2;
					}
					getActivity().startActivity(intent);
				} else {
					Toast.makeText(getActivity(), "您的店铺还没通过审核喔~~",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		countInfoLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent = new Intent(getActivity(), LogoutActivity.class);
				intent.putExtra("map", countInfoHM);
				intent.putExtra("IsFromTabHost3", true);
				getActivity().startActivity(intent);
			}

		});

		setupStoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new MoreFragmentPopupWindow(getActivity(), setupStoBtn,false);
			}
		});

		couponView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent = new Intent(getActivity(), MyCouponListActivity.class);
				getActivity().startActivity(intent);
			}

		});

		myOrderView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent = new Intent(getActivity(), MyOrderActivity.class);
				intent.putExtra("IsTotalOrder", true);
				getActivity().startActivity(intent);
			}

		});

		stowView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent = new Intent(getActivity(), MyStowStoreListActivity.class);
				getActivity().startActivity(intent);
			}

		});
		
		openStoreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new MoreFragmentPopupWindow(getActivity(), openStoreView,true);
			}
			
		});

		otherListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				switch (arg2) {
				case 0:// 扫一扫
					intent = new Intent(getActivity(), CaptureActivity.class);
					getActivity().startActivity(intent);
					break;
				case 1:// 版本更新
					updateApp(true);
					break;
				case 2:// 意见反馈
					intent = new Intent(getActivity(), FeedBackActivity.class);
					getActivity().startActivity(intent);
					break;
				case 3:
					Share.ShowShare(getActivity(), getActivity().
							getString(R.string.app_name), 
							getActivity().getString(R.string.App_Share),
							"","");
					break;
				case 4:// 关于应用
					showAoubtDlg();
					break;
				case 5:
					intent = new Intent(getActivity(),ShowTwodimensionActivity.class);
					getActivity().startActivity(intent);
					break;
				case 6:// 应用(应用页)
					intent = new Intent(getActivity(), MainActivity.class);
					getActivity().startActivity(intent);
					break;
				default:
					break;
				}
			}
		});

		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivity(intent);
			}

		});

		registerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(getActivity(), RegisterActivity.class);
				getActivity().startActivity(intent);
			}

		});

	}

	private void Processing() {
		myStoresList.clear();
		myStoresList.addAll(tempMyStoresList);
		storesAdapter.notifyDataSetChanged();

		if (!isRefresh) {
			InitMyStoreImages();
			//若更新有新订单则改变背景图标
			if(unReadOrder[0] > 0 || totalUnread_StoreOrder > 0)
				TabHostActivity.mTabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tabhost_bg_new);
		} else {
			storesAdapter.notifyDataSetChanged();
		}

		myStoresListView.setVisibility(View.VISIBLE);
		couponOrderView.setVisibility(View.VISIBLE);
		if (myStoresList.size() <= 0) {
			storeHeadView.setVisibility(View.GONE);
			openStoreView.setVisibility(View.VISIBLE);
		} else {
			storeHeadView.setVisibility(View.VISIBLE);
			openStoreView.setVisibility(View.GONE);
		}
		if(unReadOrder[0] > 0){
			unreadOrderTextView.setText(String.valueOf(unReadOrder[0]));
			unreadOrderTextView.setVisibility(View.VISIBLE);
		}else
			unreadOrderTextView.setVisibility(View.GONE);
	}

	private void InitMyStoreImages() {
		SamDebug.println("listDatas-->" + myStoresList.size());
		ImageTask mImageTask = new ImageTask();

		mImageTask.setImageTaskCallback(new ImageTaskCallback() {

			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					myStoresList.get(position).put("storeImage", imageDrawable);
					storesAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}

		});
		for (int i = 0; i < myStoresList.size(); i++) {
			try {
				String url = (String) myStoresList.get(i).get("storeImage");
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private class LoadingMyStoreList extends
			AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			if (!isRefresh) {
				tempMyStoresList.clear();
			}
		}

		@Override
		protected Integer doInBackground(Object... params) {
			Integer isDown = null;
			if (InternetHandler.isConnect(getActivity())) {
				// ============取数据===========请求商铺列表数据==================
				String paramStr;
				paramStr = "&userid="
						+ SharedPreferencesHandler.getString(getActivity(),
								"UserID", "");
				boolean isSuccess = GetDataFromServer.GetMyStoresList(
						getActivity(), unReadOrder,
						tempMyStoresList, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getmystroelist",
						paramStr, isRefresh);

				if (isSuccess) {
					isDown = 0;
				} else {
					isDown = -1;
				}
			} else {
				// 网络未连接
				isDown = -3;
			}
			return isDown;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -4:
				Toast.makeText(getActivity(), "无USERID,无法下载我的商店列表",
						Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(getActivity(), "网络未连接，无法从服务器上下载我关注列表",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(getActivity(), "下载我的商店列表错误",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			default:
				break;
			}
			isLoading = false;
			scrollView.onRefreshComplete();
			if (isRefresh)
				isRefresh = false;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		setHasOptionsMenu(true);
		if (SharedPreferencesHandler.getBoolean(getActivity(), "SetupStore", false)) {
			SharedPreferencesHandler.putBoolean(getActivity(), "SetupStore", false);
			new LoadingMyStoreList().execute();
		} 
		
		if (SharedPreferencesHandler.getBoolean(getActivity(), "LonInState",
				false)) {// 如果登陆
			loginRegView.setVisibility(View.GONE);
			myStoresListView.setVisibility(View.VISIBLE);
			couponOrderView.setVisibility(View.VISIBLE);
			if (!isLoaded) {
				new LoadingMyStoreList().execute();
				new LoadMyConuntInfo().execute();
				isLoaded = true;
			}
			// 设置下拉刷新
			scrollView.setMode(Mode.PULL_FROM_START);
		} else {
			countInfoLayout.setVisibility(View.GONE);
			loginRegView.setVisibility(View.VISIBLE);
			myStoresListView.setVisibility(View.GONE);
			couponOrderView.setVisibility(View.GONE);
			storeHeadView.setVisibility(View.GONE);
			openStoreView.setVisibility(View.GONE);
			scrollView.getLoadingLayoutProxy().setPullLabel("");
			scrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
			scrollView.getLoadingLayoutProxy().setLoadingDrawable(null);
			scrollView.getLoadingLayoutProxy().setReleaseLabel("");
			scrollView.getLoadingLayoutProxy().setRefreshingLabel("");
		}
		if(unReadOrder[0] > 0){
			unreadOrderTextView.setText(String.valueOf(unReadOrder[0]));
			unreadOrderTextView.setVisibility(View.VISIBLE);
		}else
			unreadOrderTextView.setVisibility(View.GONE);
	}

	private class LoadMyConuntInfo extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			countInfoLayout.setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			Integer isDown = null;
			if (InternetHandler.isConnect(getActivity())) {
				// ============取数据===========请求用户信息数据==================
				String paramStr;
				paramStr = "&userid="
						+ SharedPreferencesHandler.getString(getActivity(),
								"UserID", "");
				boolean isSuccess = GetData.GetMyCountInfo(getActivity(),
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getInformation", countInfoHM, paramStr);

				if (isSuccess) {
					isDown = 0;
				} else {
					isDown = -1;
				}
			} else {
				// 网络未连接
				isDown = -3;
			}
			return isDown;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -4:
				Toast.makeText(getActivity(), "无USERID,下载我的用户信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(getActivity(), "网络未连接，下载我的用户信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(getActivity(), "下载我的用户信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				ProcessMyCountInfo();
				break;
			default:
				break;
			}
		}

	}

	void ProcessMyCountInfo() {
		countName.setText(countInfoHM.get("informationname").toString());
		String phoneNumStr = countInfoHM.get("informationphone").toString();
		if (phoneNumStr.length() == 11) {
			countPhone.setText(phoneNumStr.substring(0, 3) + "****"
					+ phoneNumStr.substring(7, phoneNumStr.length()));
		}
		myRegionName.setText("我的小区： " + countInfoHM.get("myRegionName"));

		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {

			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					countLogo.setImageBitmap(ImageHandler
							.toRoundBitmap(imageDrawable));
				} catch (Exception e) {
				}
			}

		});
		try {
			String url = countInfoHM.get("informationhead").toString();
			String fileName = MD5.getMD5Str(url);
			mImageTask.get(0, FileOperation.getSDFolderPath("AppLife/img/"),
					fileName, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		countInfoLayout.setVisibility(View.VISIBLE);
	}

	private void showAoubtDlg() {
		String title = "";
		try {
			title = getString(R.string.app_name)
					+ " v"
					+ getActivity().getPackageManager().getPackageInfo(
							"cn.selnelin.applife", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String aboutMessage = getResources().getString(R.string.AboutVersion)
				+ VersionInfo.get(getActivity())
				+ getResources().getString(R.string.AboutPlatform)
				+ getResources().getString(R.string.AboutCopyright);
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(title).setMessage(aboutMessage).show();
	}

	private BroadcastReceiver mUpdateCountBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {

			String action = arg1.getAction();
			if (action.equals("UpdateMyCountInfo")) {
				new LoadMyConuntInfo().execute();
			}

			if (action.equals("ChangeCount")) {

				if (SharedPreferencesHandler.getBoolean(getActivity(),
						"UpdateMyRegions", false)) {// 是否更新用户的小区信息
					SharedPreferencesHandler.putBoolean(getActivity(),
							"UpdateMyRegions", false);
				} else {
					totalUnread_StoreOrder = 0;
					myStoresList.clear();
					tempMyStoresList.clear();
					storesAdapter.notifyDataSetChanged();
					isLoaded = false;
				}
			}
			
			if(action.equals("RefreshStoreOrder")){
				if(storeListClickItem >= 0 && storeListClickItem < myStoresList.size() && 
						myStoresList.get(storeListClickItem).containsKey("dingdancount")){
					int unreadStoreOrder = Integer.valueOf(
							myStoresList.get(storeListClickItem).get("dingdancount").toString()).intValue();
					if(unreadStoreOrder > 0){
						myStoresList.get(storeListClickItem).put("dingdancount", unreadStoreOrder - 1);
						storesAdapter.notifyDataSetChanged();
					}
				}
			}
			
			if(action.equals("RefreshStoreUnreadCommentCount")){
				if(storeListClickItem >= 0 && storeListClickItem < myStoresList.size() && 
						myStoresList.get(storeListClickItem).containsKey("storeCommentUnread")){
					int unreadStoreComment = Integer.valueOf(myStoresList.get(storeListClickItem).
							get("storeCommentUnread").toString()).intValue();
					if(unreadStoreComment > 0){
						myStoresList.get(storeListClickItem).put("storeCommentUnread", 0);
						storesAdapter.notifyDataSetChanged();
					}
				}
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mUpdateCountBroadcastReceiver);
	}
	
	public class MoreFragmentPopupWindow extends PopupWindow {

		public MoreFragmentPopupWindow(Context context, View parent,final boolean isStoreTypeSelect) {
			super(context);

			View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.popup1,
							null);

			this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.setFocusable(true);
			this.setTouchable(true);
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setOutsideTouchable(true);
			this.setContentView(v);

			this.showAsDropDown(parent);
			this.update();

			final View view0 = v.findViewById(R.id.view_item0);
			final View view1 = v.findViewById(R.id.view_item1);
			
			if(isStoreTypeSelect){
				((TextView) v.findViewById(R.id.TextView0)).setText("新开身边小店");
				((TextView) v.findViewById(R.id.TextView1)).setText("导入已有微店");
				((ImageView) v.findViewById(R.id.ImageView0)).setVisibility(View.INVISIBLE);
				((ImageView) v.findViewById(R.id.ImageView1)).setVisibility(View.INVISIBLE);
			}
			
			view0.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(isStoreTypeSelect){
						intent = new Intent(getActivity(), SetupStore2Activity.class);
						getActivity().startActivity(intent);
					}else
						new MoreFragmentPopupWindow(getActivity(), setupStoBtn,true);
					MoreFragmentPopupWindow.this.dismiss();
				}
			});
			
			view1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(isStoreTypeSelect){
						intent = new Intent(getActivity(),SetupStore2Activity.class);
						intent.putExtra("isWeidian", true);
						getActivity().startActivity(intent);
					}else{
						intent = new Intent(getActivity(),CouponNumInputActivity.class);
						getActivity().startActivity(intent);
					}
					MoreFragmentPopupWindow.this.dismiss();
				}
			});
		}
	}
		
}

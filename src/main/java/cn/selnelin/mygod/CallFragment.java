/*
 * Shows a tab strip over a ViewPager with one CallItemFragment page per category in
 * MainApplication's shared call-kind list. On the first creation with no categories and no saved
 * state, it shows a blocking dialog while LoadCallKind fetches the categories for the saved
 * "NowRegionID" into that shared list. After the fetch, onPostExecute copies the categories into
 * the local list, reallocates fragmentArray and rebinds the pager. A "RefreshInvite" broadcast
 * repeats the copy, and because the adapter returns POSITION_NONE every page is rebuilt. rootView
 * is cached, so later onCreateView calls reuse it and skip setup.
 */
package cn.selnelin.mygod;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.HackeyViewPager;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallFragment extends SherlockFragment {
	/**
	 * Filled in instantiateItem at each page's position and reallocated empty whenever the
	 * category list is recopied; it is static, so all instances share it.
	 */
	public static CallItemFragment[] fragmentArray;
	/**
	 * Set when Init runs from onCreateView, so that onActivityCreated does not run it again.
	 */
	public boolean hasInit = false;// 标志，是否已初始化(每个碎片各自的页面适配器)
	/**
	 * Static and replaced by every Init call; the broadcast receiver and onPostExecute use
	 * whichever adapter was created last.
	 */
	private static FragmentPagerAdapter fragAdapter = null;
	public TabPageIndicator callIndicator = null;
	private HackeyViewPager callVP = null;
	private Button button = null;
	public static TextView newTipTextView = null;
	private FragmentManager fragmentManager;
	private View rootView;

	public static int fragmentPosition = 0;// 当前位置
	/**
	 * Read and cleared in onResume, which then switches the host tab to index 3.
	 */
	public static boolean isJumpTab3 = false;// 发帖，就跳转到Tab3
	/**
	 * True when onCreateView reuses the cached rootView; onActivityCreated then skips registering
	 * the receiver and listeners again.
	 */
	private boolean hasLoaded = false;
	/**
	 * Kept equal to list.size(); getCount returns it, and positions below it reduce to themselves
	 * in the modulus.
	 */
	private int mListSize = 0;
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ProgressDialog progressDialog = null;
	private int mRegionID = -1;
	private IntentFilter intentFilter = null;
	/**
	 * Stays -1 when the unread map has no "zcount" key, and is forwarded as the "zcount" extra.
	 */
	private int newTipCount = -1;
	private Intent intent = null;
	private static final String CALLKIND = "CallKind";

	// 为了防止内部存储紧张而被销毁，所以需要在onSaveInstanceState保存Bundle
	// savedInstanceState是否为null以区分是否为销毁后重建

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Recopies the shared list and clears fragmentArray; the two notify calls, together
			// with POSITION_NONE, make every page instantiate again and refill the array.
			if (intent.getAction().equals("RefreshInvite")) {

				// 重新初始化数据源
				list.clear();
				list.addAll(((MainApplication) getActivity().getApplication())
						.getCallKindList());
				mListSize = list.size();
				// 重新初始化空的页面适配器
				fragmentArray = new CallItemFragment[mListSize];
				// 刷新界面并重新加载视图内容
				callIndicator.notifyDataSetChanged();
				fragAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setup runs only on the first call; later calls reuse the inflated view and set
		// hasLoaded.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.callfragment_layout, null);
			callVP = (HackeyViewPager) rootView.findViewById(R.id.callVP);
			callIndicator = (TabPageIndicator) rootView
					.findViewById(R.id.callIndicator);
			button = (Button) rootView.findViewById(R.id.callBtn);
			newTipTextView = (TextView) rootView
					.findViewById(R.id.newTipTextView);
			// The badge is shown only when the key exists and its count is above zero.
			if (((MainApplication) getActivity().getApplication())
					.GetUnreadFlagHashMap().containsKey("zcount")) {

				// 存在key，数量大于0时才显示
				newTipCount = ((MainApplication) getActivity().getApplication())
						.GetUnreadFlagHashMap().get("zcount");

				if (newTipCount > 0) {
					newTipTextView.setText(String.valueOf(newTipCount));
					newTipTextView.setVisibility(View.VISIBLE);
				}
			}

			// 第一次打开时执行活动
			if (((MainApplication) getActivity().getApplication())
					.getCallKindList().size() <= 0 ) {

				// 界面销毁重建活动
				if (savedInstanceState != null) {
					// The bundle holds a one-element wrapper whose element 0 is the category list.
					// This branch skips Init, so onActivityCreated runs it because hasInit is
					// still false.
					ArrayList list = savedInstanceState
							.getParcelableArrayList(CALLKIND);

					((MainApplication) getActivity().getApplication())
							.SetCallKindList((List) list.get(0));
					fragmentArray = new CallItemFragment[list.size()];

				} else {

					// Init binds the pager before the fetch starts, with however many categories
					// the shared list holds at this point; LoadCallKind rebinds after it finishes.
					Init();
					hasInit = true;
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage("正在加载");
					progressDialog.setCancelable(false);
					progressDialog.show();
					new LoadCallKind().execute();

				}
			} else {
				// 分类已加载过(界面重建)：直接初始化页面
				Init();
				hasInit = true;
			}
		} else {
			hasLoaded = true;
		}
		// A view can have only one parent, so the reused view is detached from its previous
		// container before it is returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Skipped when the view was reused, so the receiver and the click listener are not
		// registered twice.
		if (!hasLoaded) {

			// 注册广播
			if (intentFilter == null) {

				intentFilter = new IntentFilter();
			}
			intentFilter.addAction("RefreshInvite");
			getActivity().registerReceiver(mRefreshBroadcastReceiver,
					intentFilter);

			if (!hasInit) {
				Init();
			}

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Opens the posting screen with the unread count when the "LonInState"
					// preference is true; otherwise it shows a prompt and opens the login screen.
					if (SharedPreferencesHandler.getBoolean(getActivity(),
							"LonInState", false)) {

						intent = new Intent(getActivity(),
								PostInvitationActivity.class);
						intent.putExtra("zcount", newTipCount);
						getActivity().startActivity(intent);
					} else {
						Toast.makeText(getActivity(), "请先进行登录",
								Toast.LENGTH_SHORT).show();
						intent = new Intent(getActivity(), LoginActivity.class);
						getActivity().startActivity(intent);
					}

				}
			});

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Wraps the shared category list so it can be stored under CALLKIND; onCreateView unwraps
		// element 0.
		ArrayList bundlelist = new ArrayList();
		bundlelist.add(((MainApplication) getActivity().getApplication())
				.getCallKindList());
		outState.putParcelableArrayList(CALLKIND, bundlelist);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isJumpTab3) {

			isJumpTab3 = false;
			TabHostActivity.mTabHost.setCurrentTab(3);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 注销广播
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		SamDebug.println("OnStart");
	}

	/**
	 * Uses callVP and callIndicator, so it must run after onCreateView has found them; each call
	 * creates a new adapter.
	 */
	public void Init() {

		// 重新初始化数据源
		list.clear();
		list.addAll(((MainApplication) getActivity().getApplication())
				.getCallKindList());
		mListSize = list.size();
		// 重新初始化空的页面适配器
		fragmentArray = new CallItemFragment[mListSize];
		fragmentManager = getActivity().getSupportFragmentManager();
		fragAdapter = new TabPageIndicatorAdapter(fragmentManager);
		callVP.setAdapter(fragAdapter);
		callIndicator.setViewPager(callVP);
		// 切换页面监听器，记录当前位置
		callIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int arg0) {
						fragmentPosition = arg0;

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});

	}

	public class LoadCallKind extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainApplication) getActivity().getApplication())
					.getCallKindList().clear();
		}

		@Override
		protected Integer doInBackground(Object... arg0) {

			// 首先连接网络，获取需要下载的类别内容
			if (InternetHandler.isConnect(getActivity())) {

				mRegionID = SharedPreferencesHandler.getInt(getActivity(),
						"NowRegionID", -1);

				// With no saved region, no request is made and the result is -1, which shows the
				// download-failed toast.
				if (mRegionID != -1) {
					// Example: region 7 gives "&regionid=7&bbsstyle=0".
					String paramStr = "&regionid=" + String.valueOf(mRegionID)
							+ "&bbsstyle=" + 0;

					return GetData.GetCallKind(
							getActivity(),
							((MainApplication) getActivity().getApplication())
									.getCallKindList(),
							InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getBBSlist",
							paramStr) ? 0 : -1;
				} else {
					return -1;
				}
			} else {
				return -3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			switch (result) {
			case -3:
				// 连接出现问题
				Toast.makeText(getActivity(), "网络未连接，无法下载最新资讯",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// Rebinds only when the views and adapter already exist; calling setAdapter again
				// makes the pager read the new count.
				list.clear();
				list.addAll(((MainApplication) getActivity().getApplication())
						.getCallKindList());
				mListSize = list.size();
				// 重新初始化空的页面适配器
				if (callIndicator != null) {
					if (fragAdapter != null) {

						fragmentArray = new CallItemFragment[mListSize];
						callVP.setAdapter(fragAdapter);
						callIndicator.setViewPager(callVP);
						callIndicator.notifyDataSetChanged();
					}
				}
				break;
			case -1:
				// 下载贴吧主题失败
				Toast.makeText(getActivity(), "下载贴吧主题失败", Toast.LENGTH_SHORT)
						.show();

				break;
			default:
				break;
			}
			// The dialog is created on the first-load path in onCreateView before this task is
			// started there.
			progressDialog.dismiss();
		}
	}

	public class TabPageIndicatorAdapter extends FragmentPagerAdapter
	{
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// FragmentPagerAdapter calls this only when no fragment for the position is already
			// attached, and instantiateItem then sets the URL on whichever fragment it returns.
			CallItemFragment f = new CallItemFragment();
			SamDebug.println("调试： CallFragment getItem");
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			CallItemFragment f = (CallItemFragment) super.instantiateItem(
					container, position);

			// 为Fragment设置URL，并保存到fragmentArray中
			String URL = list.get(position % mListSize).get("bbsurl")
					.toString();
			f.setDownloadUrl(URL);
			SamDebug.println("调试： CallFragment instantiateItem");
			SamDebug.println("调试： CallFragment URL:" + URL);
			fragmentArray[position % mListSize] = f;

			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return list.get(position % mListSize).get("bbstitle").toString();
		}

		@Override
		public int getItemPosition(Object object) {
			// Tells the pager that no page is still current, so notifyDataSetChanged recreates
			// every page from the new list.
			return POSITION_NONE;// 数据刷新时重建所有页面
		}

		@Override
		public int getCount() {
			return mListSize;
		}
	}

}

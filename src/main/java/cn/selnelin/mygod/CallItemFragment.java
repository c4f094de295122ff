/*
 * Shows a pull-to-refresh grid of posts fetched page by page from mURL. LoadInvitation fills
 * tempList in the background through GetData.GetInvitation. Its onPostExecute calls Processing,
 * which copies tempList into inviteList (the adapter's list), starts thumbnail downloads for the
 * new rows and advances paging. Broadcasts reset paging and reload, mark a reload for the next
 * setDownloadUrl call, or bump a post's reply count. isLoading stops a pull from starting a second
 * load, and listeners and the receiver are set up only on the first view creation.
 */
package cn.selnelin.mygod;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.TieziAdapter;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SamDebug;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class CallItemFragment extends SherlockFragment {
	// ----------------全局变量
	private PullToRefreshGridView gridView = null;
	/**
	 * inviteList is only ever replaced as a whole from tempList in Processing; tempList is what
	 * GetInvitation is given and what every reset clears.
	 */
	private List<HashMap<String, Object>> inviteList = new ArrayList<HashMap<String, Object>>(); // 数据源
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	/**
	 * mPageNum is sent as the page of the next request; mListSize is how many inviteList rows were
	 * already processed, e.g. 20 rows and a fetch giving 40 loads images for rows 20 to 39, then
	 * sets mListSize to 40 and mPageNum from 1 to 2.
	 */
	private int mPageNum = 0;
	private int mListSize = 0;
	private IntentFilter intentFilter = null;
	/**
	 * Set by the SwitchRegion broadcast and consumed by setDownloadUrl.
	 */
	private boolean isRefresh = false;
	/**
	 * True between onResume and onPause; Processing only advances paging while it is true.
	 */
	private boolean isActive = false;
	private boolean isLoading = false;
	private View rootView;
	/**
	 * Becomes true when onCreateView reuses the cached rootView, so onActivityCreated does not
	 * register the receiver or add listeners a second time.
	 */
	private boolean hasLoaded = false;
	private static final String LOADURL = "LOADURL";
	private String mURL = "";
	private TieziAdapter tieziAdapter;
	private TextView emptyView = null;
	private Intent intent = null;
	/**
	 * clickItem and clickInviteID remember the last post opened in InviteInfoActivity, so
	 * InviteCommented updates that row only while its position still holds the same tieid.
	 */
	private int clickItem;
	private int clickInviteID;

	// ---------------重载函数
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.callitem_layout, container,
					false);
			gridView = (PullToRefreshGridView) rootView
					.findViewById(R.id.invitationGV);
			SamDebug.println("调试:CallItemFragment onCreateView");
			// The saved URL is used only when setDownloadUrl has not already set one.
			if (mURL.length() <= 0 && savedInstanceState != null) {
				mURL = savedInstanceState.getString(LOADURL);
			}
		} else {
			hasLoaded = true;
		}
		// A reused rootView may still be attached to its old container, and Android refuses to add
		// a view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SamDebug.println("调试:CallItemFragment onActivityCreated");
		if (!hasLoaded) {
			SamDebug.println("调试:CallItemFragment onActivityCreated !hasLoaded");
			// -----------------注册广播Receiver接收广播
			if (intentFilter == null) {
				intentFilter = new IntentFilter();
			}
			intentFilter.addAction("SwitchRegion");
			intentFilter.addAction("RefreshInvite");
			intentFilter.addAction("InviteCommented");
			getActivity().registerReceiver(mRefreshBroadcastReceiver,
					intentFilter);

			// ------------------点击GridView触发点击事件
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A tieStyle of 1 opens the post as a web page; any other value opens
					// InviteInfoActivity by tieid.
					if (Integer
							.valueOf(inviteList.get(position).get("tieStyle")
									.toString()) == 1) {
						intent = new Intent(getActivity(),
								WebviewActivity.class);
						intent.putExtra("url",
								inviteList.get(position).get("tieurl")
										.toString());
						intent.putExtra("title",
								inviteList.get(position).get("tieuname")
										.toString());
						intent.putExtra("shareImage",
								inviteList.get(position).get("shareImage")
										.toString());
						intent.putExtra("tiecontent",
								inviteList.get(position).get("tiecontent")
										.toString());
						// bbstitle is read at CallFragment.fragmentPosition, the currently
						// selected page.
						intent.putExtra(
								"bbstitle",
								((MainApplication) getActivity()
										.getApplication()).getCallKindList()
										.get(CallFragment.fragmentPosition)
										.get("bbstitle").toString());
						getActivity().startActivity(intent);
					} else {
						clickItem = position;
						clickInviteID = (Integer) inviteList.get(position).get(
								"tieid");

						intent = new Intent(getActivity(),
								InviteInfoActivity.class);
						intent.putExtra("tieid",
								(Integer) inviteList.get(position).get("tieid"));
						getActivity().startActivity(intent);
					}
				}
			});
			tieziAdapter = new TieziAdapter(getActivity(), inviteList);
			gridView.setAdapter(tieziAdapter);
			gridView.setTag(CallFragment.fragmentPosition);
			// 设置拉动刷新属性
			gridView.setMode(PullToRefreshBase.Mode.BOTH);
			// A pull from the top resets to page 0 and clears tempList first; a pull from the
			// bottom requests page mPageNum on top of what is loaded.
			gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

				@Override
				public void onRefresh(
						PullToRefreshBase<GridView> refreshView) {
					// 判断是否已经在刷新
					if (!isLoading) {
						// 如果是头部刷新，将pageNum重置为0，mListSize为0，获得最新的贴子，
						// 并将原来的tempList清空
						if (gridView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
							mPageNum = 0;
							mListSize = 0;
							tempList.clear();
						}

						new LoadInvitation().execute();
					}
				}
			});
			// 第一次启动加载数据，填充list
			new LoadInvitation().execute();
			// Touching tab 1 while it is already shown reloads the page at
			// CallFragment.fragmentPosition through fragmentArray, because each fragment that
			// registers replaces this listener. The mode is set to PULL_FROM_START only so
			// setRefreshing shows the top indicator, then restored to BOTH.
			TabHostActivity.mTabHost.getTabWidget().getChildAt(1)
					.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (TabHostActivity.mTabHost.getCurrentTab() == 1) {
								if (!CallFragment.fragmentArray[CallFragment.fragmentPosition].isLoading
										&& !CallFragment.fragmentArray[CallFragment.fragmentPosition].gridView
												.isRefreshing()) {
									CallFragment.fragmentArray[CallFragment.fragmentPosition].mPageNum = 0;
									CallFragment.fragmentArray[CallFragment.fragmentPosition].mListSize = 0;
									CallFragment.fragmentArray[CallFragment.fragmentPosition].gridView
											.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
									CallFragment.fragmentArray[CallFragment.fragmentPosition].gridView
											.getRefreshableView()
											.setSelection(0);
									CallFragment.fragmentArray[CallFragment.fragmentPosition].gridView
											.setRefreshing();
									CallFragment.fragmentArray[CallFragment.fragmentPosition].tempList
											.clear();
									CallFragment.fragmentArray[CallFragment.fragmentPosition].gridView
											.setMode(PullToRefreshBase.Mode.BOTH);

									// 在当前页加载(监听是最后创建的那页设的)
									CallFragment.fragmentArray[CallFragment.fragmentPosition].new LoadInvitation().execute();
								}
							}

							// Returning false lets the tab widget still handle the touch normally.
							return false;
						}
					});

		}
	}

	/**
	 * 广播接收者：接收从广播发过来的列表刷新通知
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();

			// Only marks a pending reload; the actual reload waits until setDownloadUrl delivers
			// the new region's URL.
			if (action.equals("SwitchRegion")) {
				isRefresh = true;
			} else if (action.equals("RefreshInvite")) {
				mPageNum = 0;
				tempList.clear();
				tieziAdapter.notifyDataSetChanged();
				mListSize = 0;
				gridView.setAdapter(tieziAdapter);
				new LoadInvitation().execute();
			} else if (action.equals("InviteCommented")) {
				// A missing or non-numeric huifucount throws, and the exception is caught and
				// logged, leaving the list unchanged.
				try {
					if (clickItem < inviteList.size()) {
						if (clickInviteID == (Integer) inviteList.get(clickItem)
								.get("tieid")) {
							int temp = Integer.valueOf(inviteList.get(clickItem)
									.get("huifucount").toString());
							inviteList.get(clickItem).put("huifucount",temp+1);
							tieziAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					SamDebug.println("贴吧帖子的评论数更新失败了");
				}
			}
		};
	};

	/**
	 * 异步加载贴吧帖子列表
	 */
	private class LoadInvitation extends AsyncTask<Object, Object, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 设置正在加载
			isLoading = true;

		}

		@Override
		protected Integer doInBackground(Object... arg0) {
			// Result codes: 0 means fetched, -1 means GetInvitation returned false, -3 means no
			// network; only 0 leads to Processing.
			Integer integer = 0;

			if (InternetHandler.isConnect(getActivity())) {
				SamDebug.println("调试:CallItemFragment  doInBackground");
				// With mPageNum 2 the parameter is "&pageNum=2".
				String param = "&pageNum=" + String.valueOf(mPageNum);
				SamDebug.println("调试:CallItemFragmen: " + mURL);
				if (GetData.GetInvitation(getActivity(), mURL, tempList, param)) {
					integer = 0;
				} else {
					integer = -1;
				}
			} else {
				integer = -3;
			}

			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The empty view is built once, on the first completed load, added to the grid's
			// parent and shown by GridView only while the adapter has no rows.
			if (emptyView == null) {
				emptyView = new TextView(getActivity());
				emptyView.setTag("emptyView");
				emptyView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				emptyView.setText("还没有贴子喔,快来抢沙发吧~");
				emptyView.setTextColor(Color.BLACK);
				emptyView.setVisibility(View.GONE);
				emptyView.setGravity(Gravity.CENTER);
				emptyView.setTextSize(18);
				emptyView.setPadding(10, 10, 0, 0);
				ViewGroup vg = (ViewGroup) gridView.getParent();
				if (vg != null) {
					vg.addView(emptyView);
				}
				gridView.getRefreshableView()
						.setEmptyView(emptyView);
			}
			switch (result) {
			case 0:
				Processing();

				break;

			default:
				break;
			}
			// 设置非正在加载
			gridView.onRefreshComplete();
			isLoading = false;
		}
	}

	// 数据处理
	void Processing() {
		// 删除后面的重复数据
		inviteList.clear();
		// Replacing the whole list keeps rows from being listed twice.
		inviteList.addAll(tempList);
		tieziAdapter.notifyDataSetChanged();
		// 后台获取最新图片资源显示
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {

			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					// The position may no longer exist after a reset replaced the list, so any
					// exception is ignored.
					inviteList.get(position).put("tiethumb", imageDrawable);
					tieziAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});

		// 获取最新添加的图片资源
		for (int i = mListSize; i < inviteList.size(); i++) {
			// 获取图片url,不为空则获取图片路径的md5值，为它创建路径
			String url = inviteList.get(i).get("tiethumb").toString();
			// Thumbnails whose URL is empty or a single space are skipped; others are stored under
			// AppLife/img/ with the MD5 of the URL as file name.
			if (url.length() > 0 && !url.equals(" ")) {
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			}

			// tiethumb is replaced by the placeholder drawable id right away, so only rows from
			// mListSize on still hold a URL string, which is why the loop starts there.
			inviteList.get(i).put("tiethumb", R.drawable.logo1);
			tieziAdapter.notifyDataSetChanged();
		}

		// 软件在前台，获取到数据时候，才能够对list的数据长度初始化
		if (isActive) {
			// 当无数据请求时下面不进行操作
			if (inviteList.size() != 0) {
				// 有新数据时更新长度并翻页
				if (mListSize != inviteList.size()) {
					// New rows move to the next page; no new rows past page 0 shows a "nothing
					// more" toast. While inactive neither happens, so the next pull asks for the
					// same page again.
					mListSize = inviteList.size();
					mPageNum++;

				} else if (mPageNum != 0) {
					Toast.makeText(getActivity(), "别拉！下面没有啦！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	// 设置加载地址，地区切换后重新加载
	public void setDownloadUrl(String tempURL) {
		// The URL is always stored, but a reload happens only if SwitchRegion arrived earlier.
		mURL = tempURL;

		// 当Region改变时候刷新ListView,重新从网上拉取数据
		if (isRefresh) {
			isRefresh = false;
			mPageNum = 0;
			tempList.clear();
			tieziAdapter.notifyDataSetChanged();
			mListSize = 0;
			gridView.setAdapter(tieziAdapter);
			new LoadInvitation().execute();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 解绑定广播接收者
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so onCreateView can restore mURL when the fragment is recreated.
		outState.putCharSequence(LOADURL, mURL);
		super.onSaveInstanceState(outState);
	}

}

/*
 * Shows a chat thread in a pull-to-refresh list and lets the user send messages into it.
 * LoadChatContent fetches messages in the background into tempList through GetData.BSCChatContent.
 * Its onPostExecute merges them into list, the adapter's backing list: a pull from the top
 * prepends an older page, and any other load appends entries newer than the last known id.
 * PostChatContent shows each sent message at once and then updates that same map from PostData1's
 * success or failure callback. isLoading gates the pull gestures, and isRefresh picks both the
 * request parameters and the merge path.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.ChatViewAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BSCActivity extends Activity {

	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private EditText editText = null;
	private Button sendBtn = null;
	private PullToRefreshListView listView = null;

	private ChatViewAdapter chatViewAdapter = null;
	private List<HashMap<String, Object>> historyChatList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds only the latest fetch: it is cleared in onPreExecute before every load and read in
	 * onPostExecute.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Every merge and every optimistic send mutates this list and then calls notifyDataSetChanged
	 * on the adapter.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Starts true, so pull gestures do nothing until the first LoadChatContent reaches
	 * onPostExecute and sets it false.
	 */
	private boolean isLoading = true;
	/**
	 * One-element array passed to GetData.BSCChatContent; its first element is posted as "zhuid"
	 * with each message and stays 0 unless something writes it.
	 */
	public int[] mChatID = new int[1];
	/**
	 * True selects the append-newer path and leaves pageNum out of the request; false selects the
	 * prepend-history path.
	 */
	private boolean isRefresh = true;// 刷新标记
	private int historyChatSize = 0;
	private String userIDStr = "";// 账号
	private int regionID;
	/**
	 * Sent only on history loads and incremented only after a non-empty history page, so an empty
	 * page is requested again next time.
	 */
	private int pageNum = 0;// 分页

	/**
	 * Needs the custom title layout installed by onCreate first; any touch on the button,
	 * including ACTION_DOWN, finishes the activity.
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleView.setText("客服咨询");
		imageButton1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, and setFeatureInt must come
		// after it, or the title views looked up in TitleOperation are absent.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bsc_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}

	private void Init() {
		TitleOperation();
		// Falls back to -1 when the extra is missing; loads send this value, while posts read
		// "NowRegionID" from preferences instead.
		regionID = getIntent().getIntExtra("regionId", -1);
		editText = (EditText) findViewById(R.id.commentET);
		sendBtn = (Button) findViewById(R.id.commentBtn);
		listView = (PullToRefreshListView) findViewById(R.id.commentXLV);

		chatViewAdapter = new ChatViewAdapter(BSCActivity.this, list);
		listView.setAdapter(chatViewAdapter);
		// BOTH enables pulling from either end; the (true, false) proxy is the start end and the
		// (false, true) proxy is the bottom end.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉刷新");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉加载更多");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开刷新");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开加载");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"刷新中...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"加载中...");
		chatViewAdapter = new ChatViewAdapter(BSCActivity.this, list);
		listView.setAdapter(chatViewAdapter);
		listView.setSelected(false);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulls are ignored while isLoading is true. A pull from the start requests older
				// history, and NORMAL transcript mode keeps the view from jumping to the bottom as
				// rows are prepended.
				if (!isLoading) {
					if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						isRefresh = false;
						listView.getRefreshableView().setTranscriptMode(
								ListView.TRANSCRIPT_MODE_NORMAL);
					} else {
						isRefresh = true;
					}
					new LoadChatContent().execute();
				}
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

		// The no-argument proxy covers both ends, so this label replaces both refreshing labels
		// set above.
		listView.getLoadingLayoutProxy()
				.setRefreshingLabel("正在加载");
		userIDStr = SharedPreferencesHandler.getString(BSCActivity.this,
				"UserID", "");
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PostChatContent();
			}
		});

		// The first load runs with isRefresh true, so it sends no pageNum and, because list is
		// empty, appends the whole page.
		new LoadChatContent().execute();
	}

	// 发表聊聊评论
	private void PostChatContent() {

		// 获取数据
		String chatContent = editText.getText().toString();

		// 判断数据长度是否可用
		if (chatContent.length() > 0 && !chatContent.equals(" ")) {

			// 准备发送数据
			String pathUrl = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=poathuifumessagexitong";
			// Keys pair with valueArray by index; the region comes from the "NowRegionID"
			// preference (-1 if unset), not from regionID.
			String[] typeArray = new String[] { "zhuid", "userid", "region_id",
					"content" };
			String[] valueArray = new String[] { String.valueOf(mChatID[0]),
					userIDStr,
					String.valueOf(SharedPreferencesHandler.getInt(
							BSCActivity.this, "NowRegionID", -1)),
					chatContent };

			// 发送准备
			PostData1 postData = new PostData1(pathUrl, typeArray, valueArray);
			// onPostOK copies whatever sentID holds into the entry's "xitong_id".
			final StringBuilder sentID = new StringBuilder();
			postData.postBringString(sentID);

			// 添加新数据到适配器(回调改的是这一条)
			final HashMap<String, Object> hashMap = new HashMap<String, Object>();
			// The entry has no "xitong_id" yet, so the refresh merge skips it when finding the
			// last id; chatState 0 is removed on success or set to -1 on failure.
			hashMap.put("content", chatContent);
			hashMap.put("addtime", "刚刚");
			hashMap.put("chatState", 0);
			hashMap.put("fa_id", 1);

			// Added before any reply arrives; both callbacks change this same map object, so the
			// row updates in place.
			list.add(hashMap);
			chatViewAdapter.notifyDataSetChanged();

			// 发表信息成功调用
			postData.setonPostOK(new PostOKListener() {

				@Override
				public void onPostOK() {
					// Once it carries an id, the entry counts in the lastReplyID scan.
					// ALWAYS_SCROLL keeps the list pinned to the newest row.
					hashMap.remove("chatState");
					hashMap.put("xitong_id", sentID.toString());
					editText.getText().clear();
					listView.getRefreshableView().setTranscriptMode(
							ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					chatViewAdapter.notifyDataSetChanged();
				}
			});

			// 发表信息失败调用
			postData.setonPostFail(new PostFailListener() {

				@Override
				public void onPostFail() {
					// The input text is left in editText on failure; only a success clears it.
					hashMap.put("chatState", -1);
					chatViewAdapter.notifyDataSetChanged();
				}
			});
		} else {
			// Reached for empty input or exactly one space; longer whitespace-only text such as
			// two spaces is still posted.
			Toast.makeText(BSCActivity.this, "请填写内容", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * 异步获取聊天内容
	 */
	private class LoadChatContent extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground refills the list.
			tempList.clear();
			super.onPreExecute();
		};

		@Override
		protected Integer doInBackground(Object... arg0) {

			// Result codes: -3 means no connection, 0 means success, -1 means the fetch failed.
			if (InternetHandler.isConnect(BSCActivity.this)) {

				String path = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getmessagelistxitong";
				String paramStr = "";
				// Example with userid "42" and regionID 7: a refresh sends
				// "&userid=42&regionid=7"; history at pageNum 2 sends
				// "&userid=42&regionid=7&pageNum=2".
				if (isRefresh) {
					paramStr = "&userid=" + userIDStr + "&regionid="
							+ String.valueOf(regionID);
				} else {
					paramStr = "&userid=" + userIDStr + "&regionid="
							+ String.valueOf(regionID) + "&pageNum="
							+ String.valueOf(pageNum);
				}

				return (GetData.BSCChatContent(BSCActivity.this, mChatID,
						tempList, path, paramStr)) ? 0 : -1;

			} else {
				return -3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			// 无网络连接
			case -3:
				Toast.makeText(BSCActivity.this, "网络未连接，无法加载与物业的通话内容",
						Toast.LENGTH_SHORT).show();
				break;
			// 网络环境正常
			case 0:
				try {
					if (!isRefresh) {

						// 新历史数据显示以及下一页更新设置
						if (tempList.size() > 0) {
							// Walking tempList backwards and inserting each item at 0 keeps its
							// order: [a,b,c] onto [x] gives [c,x], then [b,c,x], then [a,b,c,x].
							int index = tempList.size() - 1;
							for (int i = index; i >= 0; i--) {
								list.add(0, tempList.get(i));
							}
							pageNum++;
							chatViewAdapter.notifyDataSetChanged(); // 列表添加或删除信息后更新
						}
					} else {

						// 刷新，根据列表中最后一条(已发出的)的id追加新数据
						if (list.size() > 0 && tempList.size() > 0) {

							// Each match overwrites this, so it ends as the id of the last entry
							// in list that has one; pending or failed sends have none, and the
							// value stays 0 if no entry has one.
							int lastReplyID = 0;
							for (HashMap<String, Object> item : list) {
								if (item.get("xitong_id") != null) // 未发出或发送失败的没有id
									lastReplyID = Integer.valueOf(item.get("xitong_id").toString());
							}
							// Example: list's last id is 15 and fetched ids are 12,14,16,17. Since
							// 17 > 15, the scan stops at 16 (j=2) and appends 16 and 17.
							int tempLastReplyID = Integer.valueOf(tempList.get(
									tempList.size() - 1).get("xitong_id")
									.toString());
							if (lastReplyID < tempLastReplyID) {
								for (int j = 0; j < tempList.size(); j++) {
									int idinList = Integer.valueOf(tempList.get(
											j).get("xitong_id").toString());
									if (idinList > lastReplyID) {
										for (int k = j; k < tempList.size(); k++)
											list.add(tempList.get(k));
										break;
									}
								}

								chatViewAdapter.notifyDataSetChanged(); // 列表添加或删除信息后更新
							}
						} else {

							// Used when either list is empty; on the first load this appends
							// everything fetched.
							list.addAll(tempList);
						}
						// onRefresh sets this again before every pull-triggered load.
						isRefresh = false;
						chatViewAdapter.notifyDataSetChanged(); // 列表添加或删除信息后更新
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			// 获取数据失败
			case -1:
				break;
			}
			// Runs for every result code, so gestures unlock and the spinner stops even after a
			// failure or with no network.
			isLoading = false;
			listView.onRefreshComplete();
		}
	}
}

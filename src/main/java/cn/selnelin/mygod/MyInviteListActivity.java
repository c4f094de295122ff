/*
 * Lists the posts the signed-in user has made, loading a further page each time the list is pulled
 * up from the bottom. A background task sends UserID and pageNum to the mycall endpoint and hands
 * tempList to GetData. Processing then compares tempList's size with lastListSize to show the
 * rows, report an empty history or report the end. The adapter is held in a public static field,
 * shared beyond this instance. Tapping a row opens InviteInfoActivity for that post's tie_id, and
 * the second title button also closes any open PostInvitationActivity.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyInviteListAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyInviteListActivity extends Activity {
	public static MyInviteListAdapter adapter = null;
	public TextView titleView = null;
	public ImageView imageButton1 = null,imageButton2 = null;
	private PullToRefreshListView listView = null;
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private int pageNum = 0;
	private boolean isLoading = false;
	/**
	 * Number of rows last copied into list; a response of the same size means there are no new
	 * posts.
	 */
	private int lastListSize = 0;
	/**
	 * Size of tempList at the latest Processing, kept for the comparisons there.
	 */
	private int nowListSize = 0;
	
	/* *
	 * 标题栏 
	 */
	public void TitleOperation() {
		this.titleView = (TextView) findViewById(R.id.titleTextView);
		this.imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		this.imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("我的贴子");
		imageButton1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A post screen that is still open is closed as well, so this button leaves both
				// screens.
				if (PostInvitationActivity.instance != null) {
					// 退出发帖
					PostInvitationActivity.instance.finish();
				}
				finish();
				return false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 定制标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pulltorefreshlistview_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}
	
	/* *
	 * 初始化 
	 */
	private void Init() {
		TitleOperation();
		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		// Only pulls from the bottom trigger onRefresh, which loads the next page.
		listView.setMode(Mode.PULL_FROM_END);
		adapter = new MyInviteListAdapter(MyInviteListActivity.this, list);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// No task starts while isLoading is true; onPostExecute sets it false after each
				// result.
				if (!isLoading) {
					new LoadMyInviteList().execute();
				}
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				Intent intent = new Intent(MyInviteListActivity.this,
						InviteInfoActivity.class);
				// Row positions are one ahead of list, so index - 1 picks the tapped post; tie_id
				// is parsed to an int for the extra.
				intent.putExtra("tieid", 
						Integer.valueOf(list.get(index - 1).get("tie_id").toString()));
				startActivity(intent);
			}
			
		});
		// The adapter is attached after the listeners are set; list starts empty and is filled in
		// Processing.
		listView.setAdapter(adapter);
		
		new LoadMyInviteList().execute();
	}
	
	/* *
	 * 数据处理
	 */
	private void Processing() {
		nowListSize = tempList.size();
		// Three outcomes: 0 rows means no posts yet; the same count as last time, e.g. 10 and 10,
		// means the pull found nothing new; a different count, e.g. 20 after 10, replaces list,
		// records 20 and moves to the next page.
		if (nowListSize == 0) {
			Toast.makeText(MyInviteListActivity.this, "你还没有发贴喔，快来发贴吧！",
					Toast.LENGTH_SHORT).show();
		} else if (nowListSize == lastListSize) {
			Toast.makeText(MyInviteListActivity.this, "别拉，下面没有啦！",
					Toast.LENGTH_SHORT).show();
		} else {
			list.clear();
			list.addAll(tempList);
			adapter.notifyDataSetChanged();
			lastListSize = list.size();
			pageNum += 1;
		}
	}
	
	/* *
	 * 异步任务，加载 "我的贴子列表" 
	 */
	private class LoadMyInviteList extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes: 0 on success, -1 when GetData reports failure, -3 with no connection;
			// -1 has no case below, so it shows nothing.
			if (InternetHandler.isConnect(MyInviteListActivity.this)) {
				String paramStr = "&userid="
						+ SharedPreferencesHandler.getString(
								MyInviteListActivity.this, "UserID", "")
						+ "&pageNum=" + String.valueOf(pageNum);
				if (GetData.GetMyInviteList(
						MyInviteListActivity.this,
						tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=mycall", paramStr)) {
					return 0;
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
				Toast.makeText(MyInviteListActivity.this, "网络未连接，无法加载我的发帖历史",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			default:
				break;
			}
			// Cleared after every result, and the refresh indicator is closed, so the list can be
			// pulled again.
			isLoading = false;
			listView.onRefreshComplete();
		}
	}
}

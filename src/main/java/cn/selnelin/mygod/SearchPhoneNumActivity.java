/*
 * Searches phone entries as the user types. Each edit URL-encodes the text, drops all shown
 * results and starts a search for page 0, while pulling up at the list end fetches the next page.
 * LoadPhoneSearchResult copies the key when it is created and collects rows in its own list off
 * the UI thread. It merges them into tempList on the UI thread only if the key is still current,
 * and Processing then copies tempList into the adapter's list. If the text changed while a search
 * ran, one more search starts for the new key, so text edits keep at most one search running.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.CommonOperate;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: SearchPhoneNumActivity
 * @Description: 该类是在电话列表内的搜索界面
 */

public class SearchPhoneNumActivity extends Activity {

	/** 顶部操作bar **/
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;

	// 搜索框
	private EditText searchEditText = null;

	// 中心的列表
	private PullToRefreshListView listView = null;
	// 列表的适配器
	private MyAdapter myAdapter = null;

	// 上一次数据列表的大小
	private int lastListSize = 0;

	// 页数
	private int pageNum = 0;

	// 开辟两个缓存
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	/**
	 * URL-encoded search text. Each LoadPhoneSearchResult compares its own copy against this to
	 * detect edits made while it ran.
	 */
	private String searchKey = "";

	// 判断是否正在加载
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_phonenum_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}
	

	/******************************************************************
	 * 功能: 标题栏+后退
	 * 
	 * ******************************************************************
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("电话搜索");
		// 后退上个界面
		imageButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		imageButton2.setVisibility(View.VISIBLE);
		// 退到主界面
		imageButton2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Also finishes the phone category screen when its instance is still set.
				if(PhoneCategoryActivity.instance != null){
					PhoneCategoryActivity.instance.finish();
				}
				finish();
			}
		});
	}

	private void Init() {
		TitleOperation();

		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		// Only pulling from the end is enabled, and each pull requests the page at pageNum.
		listView.setMode(Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadPhoneSearchResult().execute();
			}
		});

		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// UTF-8 URL encoding lets spaces and non-ASCII text travel in the query
					// string. If encoding throws, searchKey keeps its previous value.
					searchKey = URLEncoder.encode(searchEditText.getText()
							.toString(), "UTF-8");
					SamDebug.println("电话搜索关键字：" + searchKey);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 搜索内容改变后清空所有数据
				tempList.clear();
				// Clearing both lists and paging first makes rows for the old key vanish at once,
				// and the new results start from page 0.
				list.clear();
				lastListSize = 0;
				pageNum = 0;
				myAdapter.notifyDataSetChanged();

				// 如果不为空，则可以搜索
				if (searchKey.length() > 0 && !searchKey.equals(" ")) {
					// While a search runs, no second one starts here; onPostExecute picks up the
					// changed key when that search finishes.
					if (!isLoading) {
						isLoading = true;
						new LoadPhoneSearchResult().execute();
					}
				}

			}
		});

		// 传入的参数是 list,mylistview布局，下面的标识，下面标识相对应的控件
		myAdapter = new MyAdapter(
				SearchPhoneNumActivity.this,
				list,
				R.layout.phonenum_item1_layout,
				new String[] { "nametel", "numbertel", "address" },
				new int[] { R.id.storeNameTextView, R.id.storePhoneNumTextView,
						R.id.storeAddrTextView });
		listView.setAdapter(myAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The refreshable list places a header row before the data, so arg2 - 1 indexes
				// list.
				CommonOperate.startThePhone(SearchPhoneNumActivity.this,
						(String)list.get(arg2 - 1).get("numbertel"));
			}
		});
	}
	
	/******************************************************************
	 * 功能: 处理获取到的电话搜索结果数据
	 * 
	 * ******************************************************************
	 */
	private void Processing(){
		// 如果临时数据大于当前所显示的listview
		if (lastListSize < tempList.size()) {
			// tempList gathers every page fetched for the current key. When it exceeds
			// lastListSize, all of it replaces list and pageNum moves to the next page.
			list.clear();
			list.addAll(tempList);
			pageNum++;
			myAdapter.notifyDataSetChanged();
		} else if (tempList.size() == 0) {
			// An empty tempList means the key matched nothing.
			Toast.makeText(SearchPhoneNumActivity.this, "还没有相关的电话喔~",
					Toast.LENGTH_SHORT).show();
		} else if (lastListSize == tempList.size()) {
			// No growth over the last shown size means there is no further page.
			Toast.makeText(SearchPhoneNumActivity.this, "别拉,下面没有啦~",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/******************************************************************
	 * 功能: 获取电话搜索结果列表数据
	 * 
	 * ******************************************************************
	 */
	private class LoadPhoneSearchResult extends AsyncTask<Object, Object, Integer>{
		// 这次搜索的关键字和结果(结果在界面线程里才并入tempList)
		private String key = searchKey;
		/**
		 * key is copied from searchKey when the task is built on the UI thread. found is filled in
		 * the background and merged only in onPostExecute, so tempList is touched on the UI thread
		 * alone.
		 */
		private List<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// -3 means no network, 0 means GetPhoneList succeeded, and -1 means it failed.
			int result = -3;
			String paramStr = "";
			if (InternetHandler.isConnect(SearchPhoneNumActivity.this)) { // 网络已连接
				// regionid comes from the saved NowRegionID, sent as -1 when none is stored.
				// pageNum is read at the moment the task runs.
				paramStr = "&search=" + key
						+ "&regionid="
						+ String.valueOf(SharedPreferencesHandler.getInt(SearchPhoneNumActivity.this, "NowRegionID", -1)) +
						"&pageNum=" + String.valueOf(pageNum);
				result = GetData.GetPhoneList(
						SearchPhoneNumActivity.this,
						found,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=searchphonename",
						paramStr)? 0 : -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3: // 网络未连接
				Toast.makeText(SearchPhoneNumActivity.this, "网络未连接，无法加载相关电话信息列表",
						Toast.LENGTH_SHORT).show();
				break;
			case -1: // 加载相关电话数据失败
				Toast.makeText(SearchPhoneNumActivity.this, "加载相关电话信息列表失败", Toast.LENGTH_SHORT).show();
				break;
			case 0: // 该方法的处理
				// Rows for a key that changed during loading are dropped, since afterTextChanged
				// already cleared the lists for the new key.
				if (key.equals(searchKey)) { // 加载时搜索内容又变了就丢掉
					tempList.addAll(found);
					Processing();
				}
				break;
			}
			// Runs for every result, so the pull indicator always stops.
			listView.onRefreshComplete(); // 刷新完成
			// 允许继续刷新
			isLoading = false;
			// 加载时搜索内容又变了：按新内容再搜索
			if (!key.equals(searchKey) && searchKey.length() > 0 && !searchKey.equals(" ")) {
				// Chains one more search when the text changed during this one and the new key is
				// not empty. isLoading stays set so afterTextChanged does not start another.
				isLoading = true;
				new LoadPhoneSearchResult().execute();
			}
		}
	}
	
}

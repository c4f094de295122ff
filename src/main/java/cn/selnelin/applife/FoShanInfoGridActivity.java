/*
 * Shows a grid of items for one category id, first from a locally cached list and then, if the
 * network load succeeds, from a fresh list. onCreate reads the cached list through RWList and
 * shows it at once, then starts LoadingTask. The task fetches fresh data with GetHomeData and, on
 * success, writes it back to the cache and switches the grid to the second adapter. Two lists and
 * adapters exist side by side, and newList tells the click handler which list the grid currently
 * shows. Icons for either list arrive asynchronously through ImageTask, are stored under "icon" in
 * the item map, and trigger a refresh of the matching adapter.
 */
package cn.selnelin.applife;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.control.GetHomeData;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.RWList;
import cn.selnelin.utils.SamDebug;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FoShanInfoGridActivity extends SherlockActivity{
	private GridView gridview;
	private MyAdapter gridAdapter;
	private String strURL = "";
	private String strTitle = "";
	private String strID = "";
	/**
	 * Filled by GetHomeData on the background thread and shown through gridAdapter;
	 * nativeListDatas holds the cached copy shown by gridAdapterOffLine.
	 */
	private List<HashMap<String, Object>> listDatas = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> nativeListDatas = new ArrayList<HashMap<String, Object>>();
	/**
	 * Stays false until a network load succeeds, so clicks index the cached list until the grid
	 * switches adapters.
	 */
	private boolean newList = false;
	
	// Loading result flags
	private static final int NO_CACHE = 5;
	/**
	 * Only LOADED changes the screen; with CANNOT_LOAD the cached grid stays in place.
	 */
	private static final int CANNOT_LOAD = 7;
	private static final int LOADED = 8;
	private static final int HAS_CACHE = 6;
	private MyAdapter gridAdapterOffLine;

	
	// 传递进来的关键字
	public static final String INTENT_KEY_URL = "url";
	public static final String INTENT_KEY_TITLE = "title";
	public static final String INTENT_KEY_ID = "id";

	/** 公用控件 **/
	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public ImageView imageButton2 = null;

	/**
	 * Binds the custom title bar. Both buttons close the screen on the first touch event they
	 * receive, such as a press, not only on a full click.
	 */
	public void TitleOperation() {
		
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText(strTitle);

		imageButton1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});

		imageButton2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_grid);
		// Installs the custom title layout; TitleOperation looks up views in it, so it must run
		// after this call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

		Intent intent = getIntent();
		strURL = intent.getStringExtra(INTENT_KEY_URL);
		strTitle = intent.getStringExtra(INTENT_KEY_TITLE);
		// A missing id becomes -1, so strID is "-1"; strID is both the cache key and a request
		// argument.
		int id = intent.getIntExtra(INTENT_KEY_ID, -1);
		strID = Integer.toString(id);
		
		if (strTitle != null && !strTitle.equals("")) {
			setTitle(strTitle);
		} else {
			setTitle(R.string.app_name);
		}

		TitleOperation();

		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The clicked position indexes whichever list backs the current adapter; newList
				// keeps the two in step.
				if (newList) {
					GetHomeData.onItemClick(FoShanInfoGridActivity.this,
							listDatas.get(arg2));										
				} else {
					GetHomeData.onItemClick(FoShanInfoGridActivity.this,
							nativeListDatas.get(arg2));					
				}
			}
		});
		gridAdapter = new MyAdapter(this, listDatas,
				R.layout.applist_item_layout,
				new String[] { "icon", "name" }, new int[] {
						R.id.imgGridIcon, R.id.txtGridText });
		// Replaces the empty initial list, so the cached items are on screen before any network
		// result.
		nativeListDatas = RWList.ReadList(strID);
		gridAdapterOffLine = new MyAdapter(this, nativeListDatas,
				R.layout.applist_item_layout,
				new String[] { "icon", "name" }, new int[] {
						R.id.imgGridIcon, R.id.txtGridText });
		gridview.setAdapter(gridAdapterOffLine);
		// Starts icon loading for the cached items.
		initListOffLine();
		// Network refresh; on success it replaces the cached grid.
		new LoadingTask().execute();
	}
	
	/**
	 * 下载图片
	 *
	 * 
	 */
	private void initList() {
		// Loads icons for the fresh list. Each item's "icon_src" URL is hashed with MD5 into a
		// file name in AppLife/img/, and the list index is passed along so the callback can store
		// the bitmap in the same item.
		SamDebug.println("listDatas-->"+listDatas.size());
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {

			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					// Exceptions are swallowed, so an index that no longer exists or a failed
					// refresh is ignored.
					listDatas.get(position).put("icon", imageDrawable);
					gridAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}

			}

		});
		for (int i = 0; i < listDatas.size(); i++) {

			String url = (String) listDatas.get(i).get("icon_src");

			String fileName = MD5.getMD5Str(url);

			mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"), fileName,
					url);

		}

	}
	
	/**
	 * 下载图片
	 * 
	 * 
	 */
	private void initListOffLine() {
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					nativeListDatas.get(position).put("icon", imageDrawable);
					gridAdapterOffLine.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}

		});
		for (int i = 0; i < nativeListDatas.size(); i++) {

			String url = (String) nativeListDatas.get(i).get("icon_src");

			String fileName = MD5.getMD5Str(url);

			mImageTask.get(i,
					FileOperation.getSDFolderPath("AppLife/img/"), fileName,
					url);

		}
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 异步读取选定功能列表 内容
	 * 
	 */
	private class LoadingTask extends AsyncTask<Object, Object, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Show the ProgressBar
			setSupportProgressBarIndeterminateVisibility(true);
		}

		/**
		 * Returns LOADED only when a connection exists and GetHomeData.get returns true. In that
		 * case it writes the fresh list to the cache under strID before returning, so the next
		 * visit starts from it.
		 */
		@Override
		protected Integer doInBackground(Object... params) {

			if (InternetHandler.isConnect(FoShanInfoGridActivity.this)) {
				if (GetHomeData.get(FoShanInfoGridActivity.this, listDatas, strURL, strID)) {
					RWList.WriteList(strID, listDatas);					
					return LOADED;
				} else {
					return CANNOT_LOAD;
				}
			} else {
				return CANNOT_LOAD;
			}

		}

		/**
		 * Runs on the UI thread and hides the progress indicator whatever the result.
		 */
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
			switch (result) {
			case LOADED:
				gridview.setAdapter(gridAdapter);
				initList();
				// Set together with the adapter swap, so later clicks read listDatas.
				newList = true;
				break;

			}
			// Hide the ProgressBar
			setSupportProgressBarIndeterminateVisibility(false);

		}
	}
}

/*
 * Runs a store search: each edit of the search field URL-encodes the text and starts a
 * LoadSearchStores task that queries the server. Each task owns its own result list and installs
 * it as tempResultList before running. When it finishes, it proceeds only if that list is still
 * current, so results of superseded searches are dropped. Processing then copies the results into
 * the adapter's list and starts a logo download per row. Tapping a row opens the store page with
 * that row's fields.
 */
package cn.selnelin.mygod;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;

import com.actionbarsherlock.app.SherlockActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//商城搜索Activity
public class MarketSearchActivity extends SherlockActivity{
	private EditText searchEditText = null;				/**商户搜索栏**/
	
	private MyAdapter myAdapter;						/**商户搜索栏的适配器**/
	private ListView listView = null;					/**商户搜索栏的ListView**/
	/**
	 * Backs myAdapter; the Storeimage key first holds the logo URL and is later overwritten with
	 * the downloaded bitmap.
	 */
	private List<HashMap<String, Object>> resultList = new ArrayList<HashMap<String,Object>>();		/**商户搜索栏的搜索结果List**/
	/**
	 * Points at the result list of the most recently started search task.
	 */
	private List<HashMap<String, Object>> tempResultList = new ArrayList<HashMap<String,Object>>();		/**商户搜索栏的临时搜索结果List**/
	
	/**
	 * Already URL-encoded as UTF-8; if encoding throws, the previous key is kept.
	 */
	private String searchKey = "";						/**商户搜索栏的商户搜索条件**/	
	
	public TextView titleView = null;					/**该活动的标题View**/
	public ImageView imageButton1 = null;				/**该活动顶部标题栏左边按钮**/
	public ImageView imageButton2 = null;				/**该活动顶部标题栏右边按钮**/
	
	/**该活动的Title设置***/
	public void TitleOperation(){
		// Both title-bar buttons close the activity on the first touch event they receive.
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		
		titleView.setText("商户搜索");
		imageButton1.setOnTouchListener(
				new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						finish();
						return false;
					}
				});
		imageButton2.setOnTouchListener(
				new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						finish();
						return false;
					}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature has to be requested before the content is set, and the title
		// layout applied after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketsearch_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout); 
		
		TitleOperation();
		
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		
		listView = (ListView) findViewById(R.id.searchXListView); 
		// Maps the three keys of each result row onto the logo, name and intro views of the row
		// layout.
		myAdapter = new MyAdapter(this, resultList, R.layout.searchstore_item_layout, 
							    	   new String[]{"Storeimage", "Storename", "Storejian"}, 
							    	   new int[]{R.id.searchStoreLogo, R.id.searchStoreName, R.id.searchStoreIntro});	
		listView.setAdapter(myAdapter);
		
		//响应点击显示内容
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(MarketSearchActivity.this, StoreHouseActivity.class);
				
				intent.putExtra("url", resultList.get(arg2).get("Storeurl").toString());
				intent.putExtra("storeName", resultList.get(arg2).get("Storename").toString());
				intent.putExtra("storeId", resultList.get(arg2).get("Storeid").toString());
				intent.putExtra("storeuserid", resultList.get(arg2).get("storeuserid").toString());//用户id
				intent.putExtra("StoreHouseIdentify", 1);
				
				startActivity(intent);
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				try{
					// Every text change starts a new request; only the last one started will
					// update the list.
					searchKey = URLEncoder.encode(searchEditText.getText().toString(), "UTF-8");
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				new LoadSearchStores().execute();
				
			}
						
		});		
	}
	
	/**
	 * Copies the latest results into the adapter's list, refreshes the adapter, then queues one
	 * logo download per row, using the row index as the position the callback receives.
	 */
	private void Processing(){
		resultList.clear();
		resultList.addAll(tempResultList);
		myAdapter.notifyDataSetChanged();
		
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try{
					// Replaces the URL with the bitmap. Exceptions are ignored, for example an
					// index error when a newer search has shrunk resultList since the download
					// began.
					resultList.get(position).put("Storeimage", imageDrawable);
					myAdapter.notifyDataSetChanged();
				}
				catch(Exception e){}
			}
		});
		
		for(int i = 0; i < resultList.size(); i ++){
			String url = resultList.get(i).get("Storeimage").toString();
			String fileName = MD5.getMD5Str(url);
			mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);
		}
	}
	
	/**
	 * Result codes: 0 means success, -1 means the fetch failed, and -3 means there is no network
	 * connection.
	 */
	private class LoadSearchStores extends AsyncTask<Object,Object,Integer> {
		private List<HashMap<String, Object>> taskList = new ArrayList<HashMap<String,Object>>();	/**本次搜索的结果List**/
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			setSupportProgressBarIndeterminateVisibility(true);
			
			// Marks this task as the latest, so an earlier task still running will find
			// tempResultList no longer equal to its own list and discard its result.
			tempResultList = taskList;//之前开始的搜索作废
		}
		
		@Override
		protected Integer doInBackground(Object... params) {
			if(InternetHandler.isConnect(MarketSearchActivity.this)){	
				
				String param = "";
				try {
					param = "&searchname="+searchKey;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(GetData.GetSearchStore(MarketSearchActivity.this, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getStoreNamesearch", taskList, param))
					return 0;
				else 
					return -1;
			}
			return -3;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);		
			// A reference check, not a content check: only the most recently started task goes on.
			// The newer task also owns the progress spinner and will hide it.
			if(taskList != tempResultList)return;//已有新的搜索
			
			switch(result){
				case 0:			
					Processing();
					break;
				
				case -1:
					Toast.makeText(MarketSearchActivity.this, "无法加载相关电话号码信息", Toast.LENGTH_SHORT).show();
					break;
					
				case -3:
					Toast.makeText(MarketSearchActivity.this, "网络未连接，无法加载相关电话号码信息", Toast.LENGTH_SHORT).show();
					break;
					
			}
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}

/*
 * Shows a single store's home page: the store id comes from the launching intent, and
 * LoadingSingleStoreInfo fetches its details in the background into storeHashMap. On success Init
 * copies name, phone, description and address into the views, then loads the store image with
 * rounded corners. Failures only show a toast, and the hidden layout is made visible only after a
 * successful load.
 */
package cn.selnelin.applife;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.base.BackActivityBase;
import cn.selnelin.control.GetDataFromServer;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.MD5;

import java.util.HashMap;

public class StoreHomeActivity extends BackActivityBase{	
	/**
	 * Result codes of LoadingSingleStoreInfo. doInBackground returns the same numbers as literals,
	 * and onPostExecute switches on these constants.
	 */
	private static final int NO_NET = -2;
	private static final int CANNOT_LOAD = -1;
	private static final int LOADED = 0;
	private RelativeLayout storeHomeLayout = null;
	private TextView storeNameTextView = null;
	private TextView storePhoneTextView = null;
	private TextView storeIntroTextView = null;
	private TextView storeAddrTextView = null;
	private ImageView storeImageView = null;
	
	/**
	 * Filled from the "storeId" intent extra; an empty id skips the request and yields
	 * CANNOT_LOAD.
	 */
	private String storeIDStr = "";
	private HashMap<String, String> storeHashMap = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storehome_layout);
		setTitle("商家主页");
		
		storeIDStr = getIntent().getStringExtra("storeId");
		
		//初始化控件
		storeHomeLayout = (RelativeLayout)findViewById(R.id.storeHomeLayout);
		storeNameTextView = (TextView)findViewById(R.id.storeHomeName);
		storePhoneTextView = (TextView)findViewById(R.id.storeHomePhone);
		storeIntroTextView = (TextView)findViewById(R.id.storeHomeDescribe);
		storeAddrTextView = (TextView)findViewById(R.id.storeHomeAddr);
		storeImageView = (ImageView)findViewById(R.id.storeHomeImage);
		
		//初始化参数
		new LoadingSingleStoreInfo().execute();
	}
	/**
	 * Runs after a successful load, copying the storeName, tel, describe and address entries to
	 * their views and then requesting the storeImage URL.
	 */
	public void Init(){
		storeNameTextView.setText(storeHashMap.get("storeName"));
		storePhoneTextView.setText(storeHashMap.get("tel"));
		storeIntroTextView.setText(storeHashMap.get("describe"));
		storeAddrTextView.setText(storeHashMap.get("address"));
		
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					// Corners are rounded with radius 13.0f; any exception while setting the
					// bitmap is swallowed and the view is left unchanged.
					storeImageView.setImageBitmap(ImageHandler.getRoundedCornerBitmap(imageDrawable, 13.0f));
				} catch (Exception e) {
				}
			}
		});
		try {
			String url = storeHashMap.get("storeImage").toString();
			// The MD5 of the image URL is the local file name passed to ImageTask under
			// AppLife/img/, so the same URL always gets the same name.
			String localimagePath = MD5.getMD5Str(url);
			mImageTask.get(0, FileOperation.getSDFolderPath("AppLife/img/"),
					localimagePath, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	private class LoadingSingleStoreInfo extends AsyncTask<Object, Object, Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}
		@Override
		protected Integer doInBackground(Object... params) {
			if(InternetHandler.isConnect(StoreHomeActivity.this)){
				// The map is cleared before each fetch so entries from an earlier load do not
				// survive a failed one.
				storeHashMap.clear();
				if(storeIDStr.equals(""))
					return -1;
				else if(GetDataFromServer.GetMySingleStoreInfo(StoreHomeActivity.this,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getStore",
					storeHashMap, storeIDStr))
					return 0;
				else
					return -1;
			}
			else
				return -2;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case LOADED:
				Init();
				// The layout becomes visible only on LOADED; both failure codes show a toast and
				// leave it as it was.
				storeHomeLayout.setVisibility(View.VISIBLE);
				break;
			case NO_NET:
				Toast.makeText(StoreHomeActivity.this, 
						"网络未连接，无法从服务器上下载我的店铺资料", Toast.LENGTH_SHORT).show();
				break;
			case CANNOT_LOAD:
				Toast.makeText(StoreHomeActivity.this, "下载我的商店资料错误", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			setProgressBarIndeterminateVisibility(false);
		}
		
	}
}

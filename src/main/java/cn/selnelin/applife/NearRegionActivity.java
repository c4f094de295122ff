/*
 * Lists regions near the current one with logos, and on tap switches the app's current region. The
 * tap stores the region id and URL in preferences, broadcasts "SwitchRegion", and flags
 * TabHostActivity to return to the home tab.
 */
package cn.selnelin.applife;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.GetData;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.TitleBar;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 附近的小区：点击一个小区，首页切换到该小区 */
public class NearRegionActivity extends SherlockActivity {

	private ListView listView;
	private MyAdapter adapter;
	private List<HashMap<String, Object>> regionList = new ArrayList<HashMap<String, Object>>();
	/**
	 * The background task fills this separate list, and onPostExecute copies it on the main thread
	 * into regionList, which the adapter reads.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		TitleBar.Set(this, getIntent().getStringExtra("name"));

		listView = (ListView) findViewById(R.id.listview);
		adapter = new MyAdapter(this, regionList, R.layout.nearregion_item_layout,
				new String[] { "regionImage", "regionName" },
				new int[] { R.id.nearRegionImageView, R.id.nearRegionNameTextView });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 切换当前小区，首页显示该小区
				HashMap<String, Object> region = regionList.get(position);
				// regionId must parse as an int, or parseInt throws on the tap.
				SharedPreferencesHandler.putInt(NearRegionActivity.this, "NowRegionID",
						Integer.parseInt(region.get("regionId").toString()));
				SharedPreferencesHandler.putString(NearRegionActivity.this, "FragmentCommUrl",
						region.get("Url").toString());
				Intent intent = new Intent();
				intent.setAction("SwitchRegion");
				sendBroadcast(intent);
				// TabHostActivity reads this in onResume and switches to tab 0 once this screen
				// finishes.
				TabHostActivity.isJump0 = true;
				Toast.makeText(NearRegionActivity.this, "已切换到" + region.get("regionName"), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		new LoadNearRegions().execute();
	}

	private class LoadNearRegions extends AsyncTask<Object, Object, Integer> {
		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(NearRegionActivity.this))
				return -3;
			// 当前小区附近的小区(应用页给的地址总是空的)
			return GetData.GetNearRegions(NearRegionActivity.this, tempList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getnearregion",
					"&regionid=" + SharedPreferencesHandler.getInt(NearRegionActivity.this, "NowRegionID", 1)) ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(NearRegionActivity.this, "网络未连接，无法加载附近的小区", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(NearRegionActivity.this, "加载附近的小区失败", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// Appends to regionList, so running the task a second time would show each region
				// twice.
				regionList.addAll(tempList);
				if (regionList.size() == 0)
					Toast.makeText(NearRegionActivity.this, "附近还没有其他小区", Toast.LENGTH_SHORT).show();
				// Blank logo URLs become region_logo_bg at once; the others show the placeholder
				// until their Bitmap arrives and LoadImages refreshes the adapter.
				MyAdapter.LoadImages(regionList, 0, "regionImage", adapter, R.drawable.region_logo_bg);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
}

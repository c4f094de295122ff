/*
 * Puts the stores of the current region on a map as markers, each tagged with its store row. The
 * map is centred on the saved region coordinates, or on the first store with a valid position when
 * none are saved. Tapping a marker fetches that store's details, which replace storeInfoHashMap
 * only on success and fill the info panel. Tapping the panel opens StoreHouseActivity as a
 * customer, and tapping the map hides the panel.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.TitleBar;

import com.baidu.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 商户地图：当前小区的商铺标注在地图上，点击标注显示商铺信息，再点击进入商铺 */
public class StoresMapActivity extends Activity {

	private MapView mapView = null;
	private View storeInfoView = null;
	private TextView storeNameTextView = null;
	private TextView storeDescTextView = null;
	private TextView storeTelTextView = null;

	/** 地图上的商铺 */
	private List<HashMap<String, Object>> storeList = new ArrayList<HashMap<String, Object>>();
	/** 点击的商铺的信息 */
	private HashMap<String, Object> storeInfoHashMap = new HashMap<String, Object>();
	/** 地图中心是否已定 */
	private boolean hasCenter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storesmap_layout);
		TitleBar.Set(this, "商户地图");

		Init();
	}

	private void Init() {
		mapView = (MapView) findViewById(R.id.storesMapView);
		storeInfoView = findViewById(R.id.storeInfoView);
		storeNameTextView = (TextView) findViewById(R.id.storeInfoNameTextView);
		storeDescTextView = (TextView) findViewById(R.id.storeInfoDescTextView);
		storeTelTextView = (TextView) findViewById(R.id.storeInfoTelTextView);

		// 地图中心：首页记下的当前小区的位置
		try {
			// setCenter takes longitude first. A missing preference gives "", which parseDouble
			// rejects, so hasCenter stays false and LoadStores picks the centre instead.
			mapView.setCenter(Double.parseDouble(SharedPreferencesHandler.getString(this, "RegionLng", "")),
					Double.parseDouble(SharedPreferencesHandler.getString(this, "RegionLat", "")));
			hasCenter = true;
		} catch (Exception e) {
		}

		mapView.setOnMarkerClickListener(new MapView.OnMarkerClickListener() {
			@Override
			public void onMarkerClick(MapView.Marker marker) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> store = (HashMap<String, Object>) marker.tag;
				// Each tap starts its own task, so the panel shows whichever request finishes
				// last.
				new LoadStoreInfo().execute(store.get("storeID").toString());
			}
		});
		mapView.setOnMapClickListener(new MapView.OnMapClickListener() {
			@Override
			public void onMapClick(double lon, double lat) {
				storeInfoView.setVisibility(View.GONE);
			}
		});

		// 进入商铺
		storeInfoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoresMapActivity.this, StoreHouseActivity.class);
				intent.putExtra("storeName", storeInfoHashMap.get("storename").toString());
				intent.putExtra("storeId", storeInfoHashMap.get("storeid").toString());
				// 1 opens the store as a customer. StoreCouponsFragment treats any non-zero
				// identify as not the owner.
				intent.putExtra("StoreHouseIdentify", 1);
				intent.putExtra("storeuserid", storeInfoHashMap.get("storeuserid").toString());
				startActivity(intent);
			}
		});

		new LoadStores().execute();
	}

	/** 下载当前小区在地图上的商铺 */
	private class LoadStores extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(StoresMapActivity.this))
				return -3;
			// The region id defaults to 1 when NowRegionID has never been saved.
			String paramStr = "&regionid=" + SharedPreferencesHandler.getInt(StoresMapActivity.this, "NowRegionID", 1);
			return GetData.GetStoreMapList(StoresMapActivity.this, storeList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getstoremap", paramStr) ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(StoresMapActivity.this, "网络未连接，无法加载地图上的商铺", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(StoresMapActivity.this, "加载地图上的商铺失败", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				for (int i = 0; i < storeList.size(); i++) {
					try {
						// A coordinate that does not parse skips only that store. The remaining
						// stores are still marked.
						double lon = Double.parseDouble(storeList.get(i).get("storeLon").toString());
						double lat = Double.parseDouble(storeList.get(i).get("storeLat").toString());
						// The first store with a valid position becomes the centre when the saved
						// region gave none.
						if (!hasCenter) {
							mapView.setCenter(lon, lat);
							hasCenter = true;
						}
						mapView.addMarker(lon, lat, storeList.get(i).get("storeName").toString(), storeList.get(i));
					} catch (NumberFormatException e) {
						// 没有位置的商铺不标注
					}
				}
				// The toast depends on the downloaded count, not the marker count, so a non-empty
				// list with no valid positions shows no message.
				if (storeList.size() == 0)
					Toast.makeText(StoresMapActivity.this, "附近还没有商铺", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/** 下载点击的商铺的信息 */
	private class LoadStoreInfo extends AsyncTask<String, Object, Boolean> {
		/** 本次下载的商铺信息，成功后才换上（信息栏点击时读的是换上的） */
		private HashMap<String, Object> info = new HashMap<String, Object>();

		@Override
		protected Boolean doInBackground(String... params) {
			// The store id is appended to the URL as is, without encoding.
			return GetData.GetStoreInfoInMap(StoresMapActivity.this, info,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getstoremapinfo&storeid=" + params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Clearing before putAll keeps keys from the previously tapped store from
				// lingering in the panel data.
				storeInfoHashMap.clear();
				storeInfoHashMap.putAll(info);
				storeNameTextView.setText(storeInfoHashMap.get("storename").toString());
				storeDescTextView.setText(storeInfoHashMap.get("storedescribe").toString());
				storeTelTextView.setText("电话：" + storeInfoHashMap.get("storetel").toString());
				storeInfoView.setVisibility(View.VISIBLE);
			} else
				Toast.makeText(StoresMapActivity.this, "加载商铺信息失败", Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Map screen with two modes, chosen by the SelectAddr extra. Both modes center the map on the
 * lon/lat extras with a marker when either is non-zero, and otherwise on the saved region
 * coordinates. View mode hides the hint and stops there. Select mode shows a confirm button, and
 * each map tap replaces the marker and coordinates. Confirm returns lon and lat with RESULT_OK
 * once a point is chosen.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.TitleBar;

import com.baidu.mapapi.map.MapView;

/** 单个商铺在地图上的位置；SelectAddr 为 true 时在地图上选择位置，返回 lon/lat */
public class SingleStoreMapActivity extends Activity {

	private TextView selectAddrTextView = null;
	private MapView mapView = null;

	/** 是否是选择地址 */
	private boolean isSelectAddr = false;
	private double mLon = 0;
	private double mLat = 0;
	/** 是否已选好位置 */
	private boolean hasSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, like every window feature request.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singlestoremap_layout);
		Init();
	}

	private void Init() {
		Intent intent = getIntent();
		isSelectAddr = intent.getBooleanExtra("SelectAddr", false);
		TitleBar.Set(this, isSelectAddr ? "选择位置" : "商户位置");
		selectAddrTextView = (TextView) findViewById(R.id.selectAddrTextView);
		mapView = (MapView) findViewById(R.id.singleStoreMapView);

		mLon = intent.getDoubleExtra("lon", 0);
		mLat = intent.getDoubleExtra("lat", 0);
		// A position counts as given when either coordinate is non-zero; both 0, the extras'
		// default, means none.
		hasSelected = mLon != 0 || mLat != 0;

		if (hasSelected) {
			mapView.setCenter(mLon, mLat);
			mapView.addMarker(mLon, mLat, isSelectAddr ? "已选位置" : "商户位置", null);
		} else {
			// 没有位置时以当前小区为中心
			try {
				// A missing or non-numeric RegionLng or RegionLat makes parseDouble throw (an
				// empty string gives NumberFormatException), and centering is then skipped.
				mapView.setCenter(Double.parseDouble(SharedPreferencesHandler.getString(this, "RegionLng", "")),
						Double.parseDouble(SharedPreferencesHandler.getString(this, "RegionLat", "")));
			} catch (Exception e) {
			}
		}

		// In view mode nothing below runs: no confirm button and no tap listener.
		if (!isSelectAddr) {
			selectAddrTextView.setVisibility(View.GONE);
			return;
		}

		selectAddrTextView.setText("点击地图选择店铺的位置");
		ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(this, "确定"));
		imageButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a preset point or a tap there is nothing to return, so the screen stays
				// open.
				if (!hasSelected) {
					Toast.makeText(SingleStoreMapActivity.this, "请点击地图选择位置", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("lon", mLon);
				data.putExtra("lat", mLat);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		mapView.setOnMapClickListener(new MapView.OnMapClickListener() {
			@Override
			public void onMapClick(double lon, double lat) {
				// These fields are what the confirm button returns.
				mLon = lon;
				mLat = lat;
				hasSelected = true;
				mapView.clear();
				mapView.addMarker(lon, lat, "已选位置", null);
				// Six decimals, e.g. a longitude of 116.4 prints as 116.400000.
				selectAddrTextView.setText(String.format("已选位置：经度%.6f，纬度%.6f", lon, lat));
			}
		});
	}
}

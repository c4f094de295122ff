/*
 * Lets the user pick a province, then a city, then an area from a bundled SQLite database, and
 * returns the chosen names and codes to the caller. Init passes the raw resource to MyDBManager,
 * opens the file under its DB_PATH and fills one shared list with provinces. Each tap reads the
 * step counter SELECTING: it records the tapped row, refills the same list with the next level's
 * rows and advances the counter. The third tap packs all six values into the result and finishes.
 * The database is closed once areas load, so no query may follow that step.
 */
package cn.selnelin.store;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selnelin.CitySelector.MyDBManager;
import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProvinceSelectActivity extends Activity {

	private ListView listView = null;
	private MyAdapter myAdapter = null;
	private List<HashMap<String, Object>> provinceList = null;
	private SQLiteDatabase db = null;
	/**
	 * Each loop assigns a fresh map here before adding it, so rows already in the list are never
	 * changed.
	 */
	private HashMap<String, Object> hashMap = null;

	//数据库中的列名
    private static final String KEY_ID = "id";
    private static final String KEY_PROVINCE_CODE = "provinceCode";
    private static final String KEY_CITY_CODE = "cityCode";
    private static final String KEY_AREA_CODE = "areaCode";
    private static final String KEY_PROVINCE_NAME = "provinceName";
    private static final String KEY_CITY_NAME = "cityName";
    private static final String KEY_AREA_NAME = "areaName";
    /**
     * Each loader stores the display name under this key, whichever column it came from, so the
     * adapter binds a single key at all three levels.
     */
    private static final String KEY_NAME = "name";
    
    // 数据库文件名
	private static final String DB_NAME = "province_city_area_v2.db";
	
	// 选择地址时的步骤,0 表示选择省份,1 表示选择城市,2 表示选择地区
	private int SELECTING = 0;
	
	/**
	 * These are the values of SELECTING. A tap at 0 picks a province and shows cities, at 1 picks
	 * a city and shows areas, and at 2 picks the area and returns.
	 */
	private static final int SELECT_CITY = 0;
	private static final int SELECT_AREA = 1;
	private static final int FINISH_SELECT = 2;
	
	// title
	public TextView titleView = null;
	public ImageView imageButton1 = null;
	
	// 省份/城市/区域的代码和名字
	private int mProvinceCode = -1;
	/**
	 * Codes stay -1 and names stay empty until their level is tapped.
	 */
	private int mCityCode = -1;
	private int mAreaCode = -1;
	private String mProvinceName = "";
	private String mCityName = "";
	private String mAreaName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature must be requested before setContentView; setFeatureInt then
		// installs the title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.province_select_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		// Init assigns listView, so it must run before the listener is attached.
		Init();
		
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (SELECTING) {
				case SELECT_CITY:
					mProvinceName = provinceList.get(position).get(KEY_NAME).toString();
					// Codes were stored as Integer objects, and the toString/valueOf round trip
					// gives the int needed for the next query.
					mProvinceCode = Integer.valueOf(provinceList.get(position).get(KEY_PROVINCE_CODE).toString());
					titleView.setText("城市");
					LoadCities(mProvinceCode);
					// The counter advances only after the list has been refilled for the next
					// level.
					SELECTING++;
					break;
				case SELECT_AREA:
					mCityName = provinceList.get(position).get(KEY_NAME).toString();
					mCityCode = Integer.valueOf(provinceList.get(position).get(KEY_CITY_CODE).toString());
					titleView.setText("区域");
					LoadAreas(mCityCode);
					SELECTING++;
					break;
				case FINISH_SELECT:
					mAreaName = provinceList.get(position).get(KEY_NAME).toString();
					mAreaCode = Integer.valueOf(provinceList.get(position).get(KEY_AREA_CODE).toString());
					Intent intent = new Intent();
					intent.putExtra("provinceName", mProvinceName);
					intent.putExtra("cityName", mCityName);
					intent.putExtra("areaName", mAreaName);
					
					intent.putExtra("provinceCode", mProvinceCode);
					intent.putExtra("cityCode", mCityCode);
					intent.putExtra("areaCode", mAreaCode);
					
					// Returns the names as string extras and the codes as int extras to the
					// activity that started this one for a result.
					setResult(RESULT_OK, intent);
					finish();
					break;
				default:
					// do nothing..
				}
			}});
	}
	
	private void Init() {
		TitleOperation();
		listView = (ListView) findViewById(R.id.listview);
		provinceList = new ArrayList<HashMap<String, Object>>();

		// The adapter is bound to provinceList itself, so the loaders change that list in place
		// and notify the adapter instead of building a new one.
		myAdapter = new MyAdapter(this,
				provinceList, R.layout.province_select_item, new String[] {
						KEY_NAME}, new int[] { R.id.text });
		
		MyDBManager myDBManager = new MyDBManager(this); 
		myDBManager.OpenDataBase(DB_NAME, R.raw.province_city_area);  
		// This helper's handle is closed at once, and all queries go through the separate handle
		// opened below.
		myDBManager.closeDatabase();
		
		// 打开本地的数据库
		db = SQLiteDatabase.openOrCreateDatabase(MyDBManager.DB_PATH + "/"
				+ DB_NAME, null);
		
		// 加载省份列表
		LoadProvinces();
		// LoadProvinces has already filled the list, so attaching the adapter shows the provinces
		// without a change notification.
		listView.setAdapter(myAdapter);
	}
	
	/**
	 * 功能简述:title栏的功能,设置标题,返回
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		// The back button is hidden, so its finish listener cannot be clicked while it stays
		// invisible.
		imageButton1.setVisibility(View.INVISIBLE);
		titleView.setText("省份");
		imageButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ProvinceSelectActivity.this.finish();
			}
		});
	}
	
	// 加载省份
	private void LoadProvinces() {
		// 查询所有的省份信息
		Cursor provinceCursor = db.query("Province", null, null, null, null,
				null, null);
		/** 将查询到的数据加入provinceList,由MyAdapter显示到listView控件里 */
		if (provinceCursor.moveToFirst()) {
			// The loop runs only when moveToFirst found a row, so an empty table leaves the list
			// empty.
			do {
				// 将从数据库查询到的id，代码，名字等字段加到hashMap中
				// getInt(int columnIndex) 返回指定列的值，作为一个整型。
						hashMap = new HashMap<String, Object>();
						hashMap.put(KEY_ID, provinceCursor.getInt(provinceCursor.getColumnIndex(KEY_ID)));
						hashMap.put(KEY_PROVINCE_CODE, provinceCursor.getInt(provinceCursor.getColumnIndex(KEY_PROVINCE_CODE)));
						// The name is read from provinceName but stored under KEY_NAME.
						hashMap.put(KEY_NAME, provinceCursor.getString(provinceCursor.getColumnIndex(KEY_PROVINCE_NAME)));
						provinceList.add(hashMap);
			} while (provinceCursor.moveToNext());
		}
	}
	
	// 加载城市
	public void LoadCities(int provinceCode) {
		// The code is bound as a selection argument; for example, code 11 gives "provinceCode = ?"
		// with args ["11"].
		String sql = KEY_PROVINCE_CODE+" = ?";
		String selectionArgs[] = {String.valueOf(provinceCode)};
		// 查询该省份的城市信息
		Cursor cityCursor = db.query("City", null, sql,
				selectionArgs, null, null, null);
		
		// Clearing drops the provinces, so list positions now refer to cities.
		provinceList.clear();
		if (cityCursor.moveToFirst()) {
			do {
						// 需要传递参数，初始换hashMap，再添加新的信息进行传递
						hashMap = new HashMap<String, Object>();
						hashMap.put(KEY_ID, cityCursor.getInt(cityCursor.getColumnIndex(KEY_ID)));
						hashMap.put(KEY_CITY_CODE, cityCursor.getInt(cityCursor.getColumnIndex(KEY_CITY_CODE)));
						hashMap.put(KEY_NAME, cityCursor.getString(cityCursor.getColumnIndex(KEY_CITY_NAME)));
						provinceList.add(hashMap);
			} while (cityCursor.moveToNext());
		}
		// Redraws the list view with the new rows.
		myAdapter.notifyDataSetChanged();
	}
	
	// 加载区域
	public void LoadAreas(int cityCode) {
		String sql = KEY_CITY_CODE+" = ?";
		String selectionArgs[] = {String.valueOf(cityCode)};
		// 查询该城市的区域信息
		Cursor areaCursor = db.query("Area", null, sql,
				selectionArgs, null, null, null);
		
		// The cities are replaced by the areas of the chosen city.
		provinceList.clear();
		if (areaCursor.moveToFirst()) {
			do {
						// 需要传递参数，初始换hashMap，再添加新的信息进行传递
						hashMap = new HashMap<String, Object>();
						hashMap.put(KEY_ID, areaCursor.getInt(areaCursor.getColumnIndex(KEY_ID)));
						hashMap.put(KEY_AREA_CODE, areaCursor.getInt(areaCursor.getColumnIndex(KEY_AREA_CODE)));
						hashMap.put(KEY_NAME, areaCursor.getString(areaCursor.getColumnIndex(KEY_AREA_NAME)));
						provinceList.add(hashMap);
			} while (areaCursor.moveToNext());
		}
		myAdapter.notifyDataSetChanged();
		// After this the next tap only builds the result, so the database is not queried again.
		db.close();
	}
}

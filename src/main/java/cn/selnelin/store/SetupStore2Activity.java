/*
 * Form to open a store, edit an existing one when a storeId extra is given, or import one from a
 * weidian link. The area, coordinates and logo come back from picker activities through
 * onActivityResult. The category ID comes from two linked spinners built from lists cached in
 * MainApplication, which are downloaded only when empty. PostStore checks the required fields and
 * uploads all values plus the local logo file through PostData1. Logos loaded from the server or a
 * weidian import are saved to a local file first, because the upload needs a file path.
 */
package cn.selnelin.store;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiFileUtils;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.control.GetDataFromServer;
import cn.selnelin.control.ImageTask;
import cn.selnelin.entity.StoreLableItem;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.GetData;
import cn.selnelin.mygod.SingleStoreMapActivity;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SaveBitmap;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.UriHandler;
import cn.selnelin.view.TitleBar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 开店/编辑店铺资料(storeId)；isWeidian 时可由微店链接导入店铺
 */
public class SetupStore2Activity extends Activity implements OnClickListener {
	/**
	 * Request codes that tell onActivityResult which picker is returning.
	 */
	private static final int PIC_ALBUM = 0;
	private static final int SELECT_AREA = 1;
	private static final int SELECT_ADDR = 2;

	private View weidianView = null;
	private EditText weidianUrlEditText = null;
	private ImageView storeLogoImageView = null;
	private EditText storeNameEditText = null;
	private EditText storeTelEditText = null;
	private TextView storeAreaTextView = null;
	private EditText storeAddressEditText = null;
	private TextView storeLocationTextView = null;
	private Spinner typeSpinner0 = null;
	private Spinner typeSpinner1 = null;
	private EditText storeDescEditText = null;
	private Button submitButton = null;

	/** 店铺ID，""表示新开店铺 */
	private String storeIDStr = "";
	/**
	 * From the isWeidian extra. It shows the import section and makes the link required for a new
	 * store.
	 */
	private boolean isWeidian = false;
	/** 店铺标志的本地图片 */
	private String myLogoPath = "";
	/** 所在地区(省市区) */
	private String areaStr = "";
	/**
	 * Empty until a location is picked. They are posted as is, so an unpicked location sends "".
	 */
	private String lonStr = "";
	private String latStr = "";
	/** 店铺分类(二级标签)ID，0表示未选；编辑时未选的(空的)项保持原值 */
	private int metypeID = 0;

	/**
	 * Filled by LoadStoreInfo with the store being edited.
	 */
	private HashMap<String, String> storeHashMap = new HashMap<String, String>();
	/**
	 * Filled by LoadWeidianInfo and cleared before each import.
	 */
	private HashMap<String, Object> weidianHashMap = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView. Init sets the custom title after the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setupstore2_layout);

		Init();
	}

	private void Init() {
		Intent intent = getIntent();
		// Overwritten only when the extra exists, so a missing id keeps "" and the form stays in
		// new-store mode.
		if (intent.getStringExtra("storeId") != null)
			storeIDStr = intent.getStringExtra("storeId");
		isWeidian = intent.getBooleanExtra("isWeidian", false);

		// Example: no storeId with isWeidian shows "导入微店", no storeId alone shows "开店", and any
		// storeId shows "编辑店铺".
		TitleBar.Set(this, storeIDStr.equals("") ? (isWeidian ? "导入微店" : "开店") : "编辑店铺");

		weidianView = findViewById(R.id.weidianView);
		weidianUrlEditText = (EditText) findViewById(R.id.weidianUrlEditText);
		storeLogoImageView = (ImageView) findViewById(R.id.storeLogoImageView);
		storeNameEditText = (EditText) findViewById(R.id.storeNameEditText);
		storeTelEditText = (EditText) findViewById(R.id.storeTelEditText);
		storeAreaTextView = (TextView) findViewById(R.id.storeAreaTextView);
		storeAddressEditText = (EditText) findViewById(R.id.storeAddressEditText);
		storeLocationTextView = (TextView) findViewById(R.id.storeLocationTextView);
		typeSpinner0 = (Spinner) findViewById(R.id.storeTypeSpinner0);
		typeSpinner1 = (Spinner) findViewById(R.id.storeTypeSpinner1);
		storeDescEditText = (EditText) findViewById(R.id.storeDescEditText);
		submitButton = (Button) findViewById(R.id.storeSubmitButton);

		weidianView.setVisibility(isWeidian ? View.VISIBLE : View.GONE);
		findViewById(R.id.weidianImportButton).setOnClickListener(this);
		storeLogoImageView.setOnClickListener(this);
		storeAreaTextView.setOnClickListener(this);
		storeLocationTextView.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		// Categories already cached by the application are used directly. Otherwise they are
		// downloaded, and the spinners are built when that finishes.
		if (((MainApplication) getApplication()).GetStoreLableList().size() > 0)
			InitSpinners();
		else
			new LoadStoreLables().execute();

		// Only edit mode prefills the form from the server.
		if (!storeIDStr.equals(""))
			new LoadStoreInfo().execute();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.weidianImportButton:
			String weidianUrl = weidianUrlEditText.getText().toString().trim();
			if (weidianUrl.equals(""))
				Toast.makeText(this, "请填写微店链接", Toast.LENGTH_SHORT).show();
			else
				new LoadWeidianInfo().execute(weidianUrl);
			break;
		case R.id.storeLogoImageView:
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, PIC_ALBUM);
			break;
		case R.id.storeAreaTextView:
			startActivityForResult(new Intent(this, ProvinceSelectActivity.class), SELECT_AREA);
			break;
		case R.id.storeLocationTextView:
			intent = new Intent(this, SingleStoreMapActivity.class);
			intent.putExtra("SelectAddr", true);
			// The current pick is passed so the map opens on it. latStr is set together with
			// lonStr, so it is non-empty whenever lonStr is.
			if (!lonStr.equals("")) {
				intent.putExtra("lon", Double.parseDouble(lonStr));
				intent.putExtra("lat", Double.parseDouble(latStr));
			}
			startActivityForResult(intent, SELECT_ADDR);
			break;
		case R.id.storeSubmitButton:
			PostStore();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one with no data, leaves every field unchanged.
		if (resultCode != RESULT_OK || data == null)
			return;
		switch (requestCode) {
		case PIC_ALBUM:
			try {
				// The image is resolved to a file, scaled by revitionImageSize, and saved under a
				// timestamp name. myLogoPath becomes that folder plus the name plus ".JPEG", for
				// example ".../Applife/.format/123456.JPEG".
				String path = GetImagePath(data.getData());
				Bitmap bm = PaipaiBitmap.revitionImageSize(path);
				String newStr = System.currentTimeMillis() + "";
				PaipaiFileUtils.saveBitmap(bm, newStr);
				myLogoPath = FileOperation.getSDFolderPath("Applife/.format/") + newStr + ".JPEG";
				storeLogoImageView.setImageBitmap(bm);
			} catch (Exception e) {
				// On any failure the previous logo and myLogoPath are kept.
				Toast.makeText(this, "无法读取所选的图片", Toast.LENGTH_SHORT).show();
			}
			break;
		case SELECT_AREA:
			// The parts are joined without separators. PostStore later puts this string in front
			// of the typed address.
			areaStr = data.getStringExtra("provinceName") + data.getStringExtra("cityName")
					+ data.getStringExtra("areaName");
			storeAreaTextView.setText(areaStr);
			break;
		case SELECT_ADDR:
			// A missing extra becomes 0, which gives the string "0.0".
			lonStr = String.valueOf(data.getDoubleExtra("lon", 0));
			latStr = String.valueOf(data.getDoubleExtra("lat", 0));
			storeLocationTextView.setText("已选位置：" + lonStr + "," + latStr);
			break;
		}
	}

	/** 相册返回的Uri对应的图片文件 */
	private String GetImagePath(Uri uri) {
		// Document-provider Uris go through UriHandler. Others are queried for the DATA column. If
		// neither gives a path, the Uri's own path is the fallback.
		if (UriHandler.isMediaDocument(uri))
			return UriHandler.getPath(this, uri);
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			} finally {
				// The finally block closes the cursor even when the return inside try is taken.
				cursor.close();
			}
		}
		return uri.getPath();
	}

	/** 店铺分类的下拉框：一级分类，二级分类 */
	private void InitSpinners() {
		final MainApplication app = (MainApplication) getApplication();
		// Positions in the parent spinner are used as indexes into GetStoreLableList, so the two
		// cached lists must stay in the same order.
		typeSpinner0.setAdapter(new SimpleAdapter(this, app.GetStoreParentLableList(), R.layout.spinner_item_layout,
				new String[] { "parentLableName" }, new int[] { R.id.text }));
		typeSpinner0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The child spinner is rebuilt each time the parent changes. Only a child
				// selection sets metypeID, so choosing a parent alone does not change it.
				final List<HashMap<String, Object>> childList = app.GetStoreLableList().get(position).itemList;
				typeSpinner1.setAdapter(new SimpleAdapter(SetupStore2Activity.this, childList,
						R.layout.spinner_item_layout, new String[] { "childLableName" }, new int[] { R.id.text }));
				typeSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// childLableID is parsed to an int. That int is what PostStore sends as
						// metypeid.
						metypeID = Integer.valueOf(childList.get(position).get("childLableID").toString());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** 在店铺标志上显示网络图片，并存到本地用于上传 */
	private void LoadLogo(final String url) {
		// Null or non-http values are ignored, and myLogoPath keeps its current value.
		if (url == null || !url.startsWith("http"))
			return;
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					storeLogoImageView.setImageBitmap(imageDrawable);
					// myLogoPath is set only when the save succeeds. If it fails, PostStore still
					// reports the logo as missing.
					if (SaveBitmap.SaveMyStoreLogo(imageDrawable, "AppLife/.storeLogo/", MD5.getMD5Str(url)))
						myLogoPath = FileOperation.getSDFolderPath("AppLife/.storeLogo/") + MD5.getMD5Str(url) + ".png";
				} catch (Exception e) {
				}
			}
		});
		mImageTask.get(0, FileOperation.getSDFolderPath("AppLife/img/"), MD5.getMD5Str(url), url);
	}

	/** 提交店铺资料 */
	private void PostStore() {
		String storeName = storeNameEditText.getText().toString().trim();
		String weidianUrl = weidianUrlEditText.getText().toString().trim();
		if (storeName.equals("")) {
			Toast.makeText(this, "请填写店铺名称", Toast.LENGTH_SHORT).show();
			return;
		}
		// A logo is required in edit mode too. There it normally comes from LoadLogo.
		if (myLogoPath.equals("")) {
			Toast.makeText(this, "请选择店铺标志", Toast.LENGTH_SHORT).show();
			return;
		}
		// The link is required only when importing a new store. Editing an existing weidian store
		// may leave it empty.
		if (isWeidian && storeIDStr.equals("") && weidianUrl.equals("")) {
			Toast.makeText(this, "请填写微店链接", Toast.LENGTH_SHORT).show();
			return;
		}
		// Keys and values pair by index, 12 of each, so both arrays must change together.
		String[] keyArray = { "userid", "storeid", "storeName", "tel", "address", "describe",
				"metypeid", "regionid", "lon", "lat", "isweidian", "url" };
		String[] valueArray = { SharedPreferencesHandler.getString(this, "UserID", ""), storeIDStr, storeName,
				storeTelEditText.getText().toString(), areaStr + storeAddressEditText.getText().toString(),
				storeDescEditText.getText().toString(), String.valueOf(metypeID),
				storeIDStr.equals("") ? String.valueOf(SharedPreferencesHandler.getInt(this, "NowRegionID", 1)) : "", lonStr, latStr,
				isWeidian ? "1" : "0", isWeidian ? weidianUrl : "" };
		PostData1 postData = new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postShop",
				keyArray, valueArray, new String[] { myLogoPath });
		// The button is disabled right after the upload starts so it cannot be submitted twice.
		// Only the failure listener re-enables it.
		postData.postImageString(new StringBuilder());
		submitButton.setEnabled(false);

		postData.setonPostOK(new PostData1.PostOKListener() {
			@Override
			public void onPostOK() {
				Toast.makeText(SetupStore2Activity.this, "店铺资料提交成功", Toast.LENGTH_SHORT).show();
				// 我的界面重新加载我的店铺，商户主页重新加载店铺信息
				SharedPreferencesHandler.putBoolean(SetupStore2Activity.this, "SetupStore", true);
				Intent intent = new Intent();
				intent.setAction("UpdateStoreHouse");
				sendBroadcast(intent);
				finish();
			}
		});
		postData.setonPostFail(new PostData1.PostFailListener() {
			@Override
			public void onPostFail() {
				submitButton.setEnabled(true);
				Toast.makeText(SetupStore2Activity.this, "店铺资料提交失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 加载店铺分类 */
	private class LoadStoreLables extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			if (!InternetHandler.isConnect(SetupStore2Activity.this))
				return false;
			MainApplication app = (MainApplication) getApplication();
			// 本地有缓存文件时，把保存的版本号加到网络请求参数中
			String version = "";
			// The version is sent only when the cached file exists and a version was saved. For
			// example, a saved 3 gives "&version=3", and otherwise the parameter is omitted.
			if (FileOperation.isFileExist(FileOperation.getSDFolderPath("AppLife/data/") + "/" + "storeLableJson")) {
				int storeLablesVersion = SharedPreferencesHandler.getInt(SetupStore2Activity.this, "StoreLableVersion", -1);
				if (storeLablesVersion != -1)
					version = "&version=" + storeLablesVersion;
			}
			List<HashMap<String, Object>> parentList = new ArrayList<HashMap<String, Object>>();
			List<StoreLableItem> lableList = new ArrayList<StoreLableItem>();
			List<List<HashMap<String, Object>>> sortList = new ArrayList<List<HashMap<String, Object>>>();
			// The call's result is not used. Success is judged by whether the application's list
			// ends up non-empty.
			GetData.GetStoreLables(SetupStore2Activity.this, parentList, lableList, sortList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=storemerchant", version);
			// 购物页也没有加载过时，记到应用中
			if (app.GetStoreLableList().size() == 0) {
				app.GetStoreParentLableList().addAll(parentList);
				app.GetStoreLableList().addAll(lableList);
				app.GetSortLableList().addAll(sortList);
			}
			// Returns true when categories are available, whether from this download or an earlier
			// load.
			return app.GetStoreLableList().size() > 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result)
				InitSpinners();
			else
				Toast.makeText(SetupStore2Activity.this, "无法加载店铺分类", Toast.LENGTH_SHORT).show();
		}
	}

	/** 加载要编辑的店铺资料 */
	private class LoadStoreInfo extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			if (!InternetHandler.isConnect(SetupStore2Activity.this))
				return false;
			return GetDataFromServer.GetMySingleStoreInfo(SetupStore2Activity.this,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getStore", storeHashMap, storeIDStr)
					&& storeHashMap.containsKey("storeName");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				Toast.makeText(SetupStore2Activity.this, "下载我的商店资料错误", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only name, phone, address, description and logo are prefilled. Area, location and
			// category keep their empty or zero defaults unless chosen again.
			storeNameEditText.setText(storeHashMap.get("storeName"));
			storeTelEditText.setText(storeHashMap.get("tel"));
			storeAddressEditText.setText(storeHashMap.get("address"));
			storeDescEditText.setText(storeHashMap.get("describe"));
			// The logo is shown and saved locally, which gives myLogoPath its value for PostStore.
			LoadLogo(storeHashMap.get("storeImage"));
		}
	}

	/** 由微店链接导入店铺名称、标志、介绍 */
	private class LoadWeidianInfo extends AsyncTask<String, Object, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			if (!InternetHandler.isConnect(SetupStore2Activity.this))
				return false;
			try {
				// Cleared first so keys from an earlier import do not carry over.
				weidianHashMap.clear();
				return GetData.GetWeidianInfo(SetupStore2Activity.this, weidianHashMap,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getweidian",
						"&url=" + URLEncoder.encode(params[0], "UTF-8"));
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				Toast.makeText(SetupStore2Activity.this, "导入微店失败，请检查链接", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only the keys the response contains are applied. Other fields keep what the user
			// typed.
			if (weidianHashMap.containsKey("storeName"))
				storeNameEditText.setText(weidianHashMap.get("storeName").toString());
			if (weidianHashMap.containsKey("describe"))
				storeDescEditText.setText(weidianHashMap.get("describe").toString());
			if (weidianHashMap.containsKey("image"))
				LoadLogo(weidianHashMap.get("image").toString());
		}
	}
}

/*
 * Searches the server for a region by name and shows the single match with its name, city, address
 * and thumbnail. When the activity is started with the AddRegionForMe extra, the user can also
 * append that match to the static Register2Activity.list. SearchRegion writes each result into its
 * own map and swaps it into regionHashMap only on success, so the add button reads the last result
 * that was actually shown. Adding a region sets Register2Activity.isAddedRegion and closes the
 * activity.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.TitleBar;

import java.net.URLEncoder;
import java.util.HashMap;

/** 搜索小区，把找到的小区添加到我的小区(Register2Activity.list) */
public class RegionSearchActivity extends Activity {

	private EditText searchEditText = null;
	private Button searchButton = null;
	private View resultView = null;
	private ImageView regionThumbImageView = null;
	private TextView regionNameTextView = null;
	private TextView regionCityTextView = null;
	private TextView regionAddressTextView = null;
	private Button addButton = null;

	/** 是否是为我添加小区 */
	private boolean isAddRegionForMe = false;
	/** 搜索到的小区 */
	private HashMap<String, Object> regionHashMap = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView adds content. TitleBar.Set
		// then fills in the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regionsearch_layout);
		TitleBar.Set(this, "搜索小区");

		Init();
	}

	private void Init() {
		// The extra defaults to false, so the add button stays hidden unless the caller asks for
		// it.
		isAddRegionForMe = getIntent().getBooleanExtra("AddRegionForMe", false);

		searchEditText = (EditText) findViewById(R.id.regionSearchEditText);
		searchButton = (Button) findViewById(R.id.regionSearchButton);
		resultView = findViewById(R.id.regionResultView);
		regionThumbImageView = (ImageView) findViewById(R.id.regionThumbImageView);
		regionNameTextView = (TextView) findViewById(R.id.regionNameTextView);
		regionCityTextView = (TextView) findViewById(R.id.regionCityTextView);
		regionAddressTextView = (TextView) findViewById(R.id.regionAddressTextView);
		addButton = (Button) findViewById(R.id.regionAddButton);
		addButton.setVisibility(isAddRegionForMe ? View.VISIBLE : View.GONE);

		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a name of only spaces count as empty, so it gets the prompt
				// instead of a search.
				String regionName = searchEditText.getText().toString().trim();
				if (regionName.equals(""))
					Toast.makeText(RegionSearchActivity.this, "请输入小区名称", Toast.LENGTH_SHORT).show();
				else
					new SearchRegion().execute(regionName);
			}
		});

		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String regionID = regionHashMap.get("regionid").toString();
				boolean isAdded = false;
				// Duplicates are matched on the string form of regionid, so a stored Integer 12
				// matches a found "12". The loop keeps scanning after a hit, but the result is the
				// same.
				for (int i = 0; i < Register2Activity.list.size(); i++) {
					if (Register2Activity.list.get(i).get("regionid").toString().equals(regionID))
						isAdded = true;
				}
				if (isAdded) {
					Toast.makeText(RegionSearchActivity.this, "您已添加过这个小区", Toast.LENGTH_SHORT).show();
					return;
				}
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				// Stored as an Integer. The duplicate check above compares through toString, so
				// either type matches.
				hashMap.put("regionid", Integer.valueOf(regionID));
				hashMap.put("regionname", regionHashMap.get("regionName").toString());
				hashMap.put("belongsstyle", 0);
				// 第一个添加的小区为默认小区
				hashMap.put("muren", Register2Activity.list.size() == 0 ? 1 : 0);
				Register2Activity.list.add(hashMap);
				// The shared flag is set before finishing, so it is already set once this activity
				// closes.
				Register2Activity.isAddedRegion = true;
				finish();
			}
		});
	}

	/**
	 * doInBackground returns -3 when there is no connection, 0 when a region was found and -1 when
	 * nothing was found.
	 */
	private class SearchRegion extends AsyncTask<String, Object, Integer> {
		/** 这次搜到的小区(搜完才换掉显示着的regionHashMap) */
		private HashMap<String, Object> found = new HashMap<String, Object>();

		@Override
		protected Integer doInBackground(String... params) {
			if (!InternetHandler.isConnect(RegionSearchActivity.this))
				return -3;
			try {
				// The name is URL-encoded as UTF-8, so a space becomes "+" and non-ASCII
				// characters become percent escapes. userid is "" when no UserID is saved.
				String paramStr = "&regionname=" + URLEncoder.encode(params[0], "UTF-8")
						+ "&userid=" + SharedPreferencesHandler.getString(RegionSearchActivity.this, "UserID", "");
				return GetData.GetRegionBaseData(RegionSearchActivity.this, found,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=searchregion", paramStr) ? 0 : -1;
			} catch (Exception e) {
				// Any exception here, from encoding or from the request, is reported the same way
				// as "not found".
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On -3 the previously shown result stays visible. On -1 it is hidden.
			switch (result) {
			case -3:
				Toast.makeText(RegionSearchActivity.this, "网络未连接，无法搜索小区", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				resultView.setVisibility(View.GONE);
				Toast.makeText(RegionSearchActivity.this, "没有找到相关的小区", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// The swap happens only here, so a failed search never changes what the add button
				// reads.
				regionHashMap = found;
				regionNameTextView.setText(regionHashMap.get("regionName").toString());
				regionCityTextView.setText(regionHashMap.get("cityname").toString());
				regionAddressTextView.setText("地址：" + regionHashMap.get("address").toString());
				// The placeholder is set first so the previous region's thumbnail does not linger
				// while the new one loads.
				regionThumbImageView.setImageResource(R.drawable.region_logo_bg);
				resultView.setVisibility(View.VISIBLE);

				String url = regionHashMap.get("thumb").toString();
				// Only http(s) URLs are fetched. Any other value leaves the placeholder in place.
				if (url.startsWith("http")) {
					ImageTask mImageTask = new ImageTask();
					mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
						@Override
						public void imageLoaded(int position, Bitmap imageDrawable) {
							try {
								regionThumbImageView.setImageBitmap(imageDrawable);
							} catch (Exception e) {
							}
						}
					});
					// Images are cached under AppLife/img/ with the MD5 of the URL as the file
					// key. Position 0 is passed because there is only one image.
					mImageTask.get(0, FileOperation.getSDFolderPath("AppLife/img/"), MD5.getMD5Str(url), url);
				}
				break;
			}
		}
	}
}

/*
 * Lists the phone-number categories of the current region and opens the numbers of a tapped
 * category, with a link to phone search. LoadPhoneCategory fills tempList in the background
 * through GetData.GetPhoneCategory. onPostExecute, on the UI thread, copies it into list, the data
 * behind the adapter, so the adapter's data only changes on the main thread. Result codes are -3
 * for no network, -1 for a failed load and 0 for success.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 常用电话：本小区的电话分类，点击进入该分类的电话列表，也可搜索电话
 */
public class PhoneCategoryActivity extends Activity {
	/**
	 * Set in onCreate. onDestroy clears it only while it still points at this activity, so an
	 * older screen being destroyed cannot wipe a newer one's reference.
	 */
	public static Activity instance = null;

	private ListView listView = null;
	private MyAdapter myAdapter = null;
	/**
	 * Background buffer. list is only replaced from it after a successful load.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonecategory_layout);
		TitleBar.Set(this, "常用电话");
		instance = this;
		Init();
		new LoadPhoneCategory().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	private void Init() {
		findViewById(R.id.phoneSearchTextView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(PhoneCategoryActivity.this, SearchPhoneNumActivity.class));
			}
		});
		listView = (ListView) findViewById(R.id.phoneCategoryListView);
		myAdapter = new MyAdapter(this, list, R.layout.text_layout,
				new String[] { "styletelname" }, new int[] { R.id.text });
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(PhoneCategoryActivity.this, PhoneNumActivity.class);
				// The clicked row's "styletelid" tells PhoneNumActivity which category to list.
				intent.putExtra("styletelid", list.get(arg2).get("styletelid").toString());
				startActivity(intent);
			}
		});
	}

	private class LoadPhoneCategory extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(PhoneCategoryActivity.this)) {
				return -3;
			}
			// Start each load from an empty buffer so that results are not appended to an earlier
			// load.
			tempList.clear();
			// The region saved as "NowRegionID", defaulting to 1 and giving "&regionid=1".
			String paramStr = "&regionid="
					+ SharedPreferencesHandler.getInt(PhoneCategoryActivity.this, "NowRegionID", 1);
			// true from the loader becomes 0 and false becomes -1.
			return GetData.GetPhoneCategory(
					PhoneCategoryActivity.this,
					tempList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=phonestyle",
					paramStr) ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(PhoneCategoryActivity.this, "网络未连接，无法加载电话分类",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(PhoneCategoryActivity.this, "加载电话分类失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// Replace rather than append, then tell the user when the region has no
				// categories.
				list.clear();
				list.addAll(tempList);
				myAdapter.notifyDataSetChanged();
				if (list.size() == 0)
					Toast.makeText(PhoneCategoryActivity.this, "还没有相关的电话喔~",
							Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}

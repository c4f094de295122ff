/*
 * Lists the phone entries of one category, one page at a time, and loads the next page when the
 * user pulls up at the list end. LoadPhoneNum sends the category ID and page number and passes
 * tempList to GetData.GetPhoneList. When tempList has grown, Processing copies it into list, which
 * the adapter shows. Tapping a row hands that row's "numbertel" value to
 * CommonOperate.startThePhone, and the right header button also closes PhoneCategoryActivity when
 * it is open.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.CommonOperate;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneNumActivity extends Activity {
	private String mURL = "";
	/**
	 * Category ID from the "styletelid" extra, sent with every request.
	 */
	private String mID = "";
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;

	private PullToRefreshListView listView = null;
	private MyAdapter myAdapter = null;
	/**
	 * Row count after the last update; together with pageNum it changes only when a load returned
	 * more rows.
	 */
	private int lastListSize = 0;
	private int pageNum = 0;
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	public static PhoneNumActivity intance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefreshlistview_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		// Init must run before the first load because onPostExecute uses listView and myAdapter.
		Init();
		new LoadPhoneNum().execute();
	}

	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("电话详情");
		imageButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PhoneNumActivity.this.finish();
			}
		});

		// Shown here always; it closes the category screen first when that screen has registered
		// an instance.
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (PhoneCategoryActivity.instance != null) {
					PhoneCategoryActivity.instance.finish();
				}
				PhoneNumActivity.this.finish();
			}
		});
	}

	private void Init() {
		TitleOperation();
		intance = this;
		mID = getIntent().getStringExtra("styletelid");
		listView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadPhoneNum().execute();
			}
		});
		// Maps the keys nametel, numbertel and address of each row to the three text views of
		// phonenum_item1_layout.
		myAdapter = new MyAdapter(this, list,
				R.layout.phonenum_item1_layout, new String[] { "nametel",
						"numbertel", "address" }, new int[] {
						R.id.storeNameTextView, R.id.storePhoneNumTextView,
						R.id.storeAddrTextView });
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The list view's position is one ahead of the data, so arg2 - 1 is the index into
				// list.
				CommonOperate.startThePhone(PhoneNumActivity.this, (String) list
						.get(arg2 - 1).get("numbertel"));
			}
		});
	}

	/**
	 * Example: with 15 rows shown, a response of 30 rows replaces list with those 30 and moves to
	 * the next page. A response of 15 rows only shows the end-of-list toast, and an empty response
	 * says there are no phones yet.
	 */
	private void Processing() {
		if (lastListSize < tempList.size()) {// 有更新

			list.clear();
			list.addAll(tempList);
			lastListSize = list.size();
			pageNum++;

			myAdapter.notifyDataSetChanged();

		} else { // 无更新
			if (tempList.size() == 0) {
				Toast.makeText(PhoneNumActivity.this, "还没有相关的电话喔~",
						Toast.LENGTH_SHORT).show();
			} else if (lastListSize == tempList.size()) {
				Toast.makeText(PhoneNumActivity.this, "别拉,下面没有啦~",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class LoadPhoneNum extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(PhoneNumActivity.this)) {
				return -3;
			}
			// The page number counts the loads that added rows, starting at 0.
			String paramStr = "&styletelid=" + mID + "&pageNum="
					+ String.valueOf(pageNum);
			return GetData.GetPhoneList(
					PhoneNumActivity.this,
					tempList,
					InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=phonetypelist",
					paramStr) ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(PhoneNumActivity.this, "网络未连接，无法加载相关电话信息列表",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(PhoneNumActivity.this, "加载相关电话信息列表失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			default:
				break;
			}
			// Ends the pull indicator for every result.
			listView.onRefreshComplete();
		}
	}

}

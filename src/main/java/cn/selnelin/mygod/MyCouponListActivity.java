/*
 * Shows the signed-in user's claimed coupons in a pull-to-refresh list that loads a further page
 * on each pull from the bottom. An AsyncTask sends the stored UserID and the current pageNum to
 * the server and hands tempList to GetData. On success, Processing copies tempList into the
 * adapter's list, advances pageNum and starts thumbnail downloads only for rows past lastListSize.
 * While a pull's request runs, isLoading stops further pulls from starting another task, and each
 * finished task clears it and closes the refresh indicator. Tapping a row opens CouponInfoActivity
 * with that coupon's fields.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyCouponListAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.AddEmptyView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCouponListActivity extends Activity {
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private PullToRefreshListView listView = null;
	private MyCouponListAdapter adapter = null;
	/**
	 * Backs the adapter; rows are replaced only in Processing, so the list keeps showing the last
	 * good page while a request runs.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Handed to GetData on each request and compared with lastListSize afterwards; it is cleared
	 * only on a pull from the top.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private boolean isLoading = false;
	private int pageNum = 0;
	/**
	 * Number of rows already shown and already given thumbnails; InitImages starts from this index
	 * and then sets it to the list size.
	 */
	private int lastListSize = 0;
	private TextView emptyView = null;
	private Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 定制标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mycouponlist_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		
		Init();
	}
	
	/* *
	 * 标题栏 
	 */
	public void TitleOperation() {
		this.titleView = (TextView) findViewById(R.id.titleTextView);
		this.imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleView.setText("我的优惠券");
		imageButton1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
			
		});
	}
	
	/* *
	 * 初始化
	 */
	public void Init() {
		TitleOperation();
		listView = (PullToRefreshListView) findViewById(R.id.mycouponListView);
		adapter = new MyCouponListAdapter(MyCouponListActivity.this, list, 2);
		listView.setAdapter(adapter);
		
		// Only a pull up from the bottom triggers onRefresh, which here means loading the next
		// page.
		listView.setMode(Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isLoading) {
					// A pull from the top starts over: clearing tempList and resetting the
					// counters makes the next response count as new from row 0.
					if (listView.getCurrentMode() == Mode.PULL_FROM_START) {
						tempList.clear();
						pageNum = 0;
						lastListSize = 0;
					}
					// Set before execute so that a second pull during the request is ignored;
					// onPostExecute clears it for every result.
					isLoading = true;
					new LoadMyCoupons().execute();
				}
			}
			
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
                    long id)
			{
                // Positions from the pull-to-refresh list run one ahead of the data list, so
                // tapping the first coupon gives index 1 and reads list.get(0).
                index = index - 1;

				int couponStatus = Integer.valueOf(list.get(index).get("couponsstyle").toString());  //记录优惠券状态
				intent = new Intent(MyCouponListActivity.this, CouponInfoActivity.class);
                intent.putExtra("opener", 2);  //标记打开源
				intent.putExtra("couponsid", list.get(index).get("couponsid").toString());
                intent.putExtra("storeName", "");
				intent.putExtra("couponstitle", list.get(index).get("couponstitle").toString());  //优惠券标题
				intent.putExtra("couponsdue", list.get(index).get("couponsdue").toString()); //优惠券的结束时间
				intent.putExtra("couponsnumber", list.get(index).get("couponsnumber").toString());
				intent.putExtra("couponsstyle", couponStatus);
				MyCouponListActivity.this.startActivity(intent);
			}
        });
		
		new LoadMyCoupons().execute();
	}
	
	/* *
	 * 数据处理
	 */
	private void Processing() {
		// A page counts as new only if tempList grew: with 10 rows shown and 20 returned, list
		// becomes 20 rows and pageNum goes up by one; 20 returned again gives the no-more toast
		// and pageNum stays.
		if (tempList.size() > lastListSize){
			list.clear();
			list.addAll(tempList);
			pageNum += 1;
			InitImages();
		} else {
			Toast.makeText(MyCouponListActivity.this, "别拉了,下面没有了喔~",
					Toast.LENGTH_SHORT).show();
		}
		// Runs after either branch, so the empty-list message is attached even when nothing new
		// arrived.
		AddEmptyView.Add(MyCouponListActivity.this, emptyView, listView,
				 "你还没领取优惠券喔,快去领取呗~");
	}
	
	/* *
	 * 异步下载图片 
	 */
	private void InitImages() {
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				// position is the row index passed to mImageTask.get, so the bitmap replaces that
				// row's URL string; any exception, such as a position no longer in the list, is
				// swallowed.
				try {
					list.get(position).put("couponsthumb", imageDrawable);
					adapter.notifyDataSetChanged();
				} catch(Exception e) {
				}
			}
		});
		// Only rows added since the last page get downloads, e.g. rows 10 to 19 after the list
		// grows from 10 to 20.
		for (int i = lastListSize; i < list.size(); i ++) {
			String url = list.get(i).get("couponsthumb").toString();
			// Empty or single-space URLs get the bundled logo instead of a download; others are
			// cached in AppLife/img/ on the SD card under the MD5 of the URL.
			if (url.length() > 0 && (!url.equals(" "))){
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);
			} else {
				list.get(i).put("couponsthumb", R.drawable.logo1);
				adapter.notifyDataSetChanged();
			}
		}
		// Recorded after the loop so that the next Processing compares against, and starts images
		// from, this size.
		lastListSize = list.size();
	}
	
	/* *
	 * 异步任务，加载"我的优惠券列表" 
	 */
	private class LoadMyCoupons extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes: 0 when GetData reports success, -1 when it does not, -3 with no
			// connection; onPostExecute maps each to a toast or to Processing.
			if (InternetHandler.isConnect(MyCouponListActivity.this)) {
				// The user ID comes from shared preferences with an empty-string default, and
				// pageNum selects which page the server returns.
				String paramStr = "&userid="
						+ SharedPreferencesHandler.getString(
								MyCouponListActivity.this, "UserID", "")
						+ "&pageNum=" + String.valueOf(pageNum);
				if (GetData.GetMyCouponsListData(
						MyCouponListActivity.this,
						tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=usercouponslist", paramStr)) {
					return 0;
				} else {
					return -1;
				}
			} else {
				return -3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(MyCouponListActivity.this, "网络未连接，无法加载优惠券列表",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(MyCouponListActivity.this, "目前你还没有领取优惠券",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			default:
				break;
			}
			// Cleared after every result, failures included, so that the next pull can start a
			// request.
			isLoading = false;
			listView.onRefreshComplete();
		}
	
	}
}

/*
 * Shows one notice in full. onCreate reads the notice ID and title passed in the intent,
 * LoadNoticeInfo fetches the notice on a background thread, and Processing fills the views from
 * the returned hashMap and loads its image. The displayed title comes from the intent, not from
 * the server response. The right header button closes both this screen and the notice list.
 */
package cn.selnelin.mygod;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.HashMap;

public class NoticeInfoActivity extends SherlockActivity {

	/**
	 * Passed to GetData.GetNoticeInfo; Processing reads the keys noticeTime, noticeAuth,
	 * noticeContent and noticeImage from it.
	 */
	private HashMap<String, Object> hashMap = new HashMap<String, Object>();

	private TextView titleTV = null;
	private TextView timeTV = null;
	private TextView authTV = null;

	private TextView contentTV = null;
	private ImageView noticeIV = null;

	private TextView bottomAuthTV = null;
	private TextView bottomTimeTV = null;

	private String mNoticeID = "";
	private String mNoticeTitle = "";
	private String mNoticeTime = "";
	private String mNoticeAuth = "";
	private String mNoticeURL = "";

	public TextView titleView = null;// 代表头部的标题
	public ImageView imageButton1 = null;// 代表头部左边的按钮
	public ImageView imageButton2 = null;// 代表头部右边的按钮

	/**
	 * Must run after setFeatureInt so the title-bar views exist; a touch on the left button closes
	 * this screen.
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("公告详情");

		imageButton1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NoticeInfoActivity.this.finish();
				return false;
			}
		});

		// The right button is made visible only when a notice list screen has registered its
		// instance.
		if (NoticeActivity.intance != null) {
			imageButton2.setVisibility(View.VISIBLE);
		}
		
		// Closes the notice list through its static instance, then closes this screen.
		imageButton2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NoticeActivity.intance.finish();
				NoticeInfoActivity.this.finish();
				return false;
			}
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticeinfo_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		TitleOperation();
		Intent intent = getIntent();
		// Both extras come from the row click in NoticeActivity.
		mNoticeID = intent.getStringExtra("noticeID");
		mNoticeTitle = intent.getStringExtra("noticeTitle");

		titleTV = (TextView) findViewById(R.id.titleTV);
		timeTV = (TextView) findViewById(R.id.timeTV);
		authTV = (TextView) findViewById(R.id.authTV);
		contentTV = (TextView) findViewById(R.id.contentTV);
		noticeIV = (ImageView) findViewById(R.id.noticeIV);

		bottomAuthTV = (TextView) findViewById(R.id.bottomAuthTV);
		bottomTimeTV = (TextView) findViewById(R.id.bottomTimeIV);

		new LoadNoticeInfo().execute();
	}

	/**
	 * Runs on the UI thread after a successful load and shows the same author at the top and
	 * bottom. The bottom view gets only the part of noticeTime before the first space; a value
	 * with no space is shown whole.
	 */
	public void Processing() {
		String timeStr = hashMap.get("noticeTime").toString();
		titleTV.setText(mNoticeTitle);
		timeTV.setText(timeStr);
		authTV.setText(hashMap.get("noticeAuth").toString());
		contentTV.setText(hashMap.get("noticeContent").toString());

		bottomAuthTV.setText(hashMap.get("noticeAuth").toString());
		String[] str = timeStr.split(" ");
		bottomTimeTV.setText(str[0]);

		// Only one image is loaded, so -1 is passed as the position and the callback ignores it,
		// setting the bitmap directly.
		ImageTask mImageTask = new ImageTask();
		mImageTask
				.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
					@Override
					public void imageLoaded(int position,
							Bitmap imageDrawable) {
						try {
							noticeIV.setImageBitmap(imageDrawable);
						} catch (Exception e) {
						}
					}
				});
		try {
			String url = hashMap.get("noticeImage").toString();
			// An empty URL hides the image view; a missing key throws inside the try, and that
			// exception is only logged.
			if (!TextUtils.isEmpty(url)) {
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(-1,
						FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			} else {
				noticeIV.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Reports -3 when there is no network, -1 when the request fails and 0 on success.
	 */
	private class LoadNoticeInfo extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (!InternetHandler.isConnect(NoticeInfoActivity.this)) {
				return -3;
			}

			// The region comes from the stored "NowRegionID" preference (-1 if unset), not from
			// the list screen's intent.
			String param = "&id="
					+ mNoticeID
					+ "&userid="
					+ SharedPreferencesHandler.getString(
							NoticeInfoActivity.this, "UserID") + "&Regionid="
					+ SharedPreferencesHandler.getInt(NoticeInfoActivity.this,
							"NowRegionID", -1);
			return GetData
					.GetNoticeInfo(
							NoticeInfoActivity.this,
							hashMap,
							InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getAnnouncemenXiang",
							param) ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(NoticeInfoActivity.this, "网络未连接，无法从服务器上下载我的店铺资料",
						Toast.LENGTH_SHORT).show();
				break;

			case -1:
				Toast.makeText(NoticeInfoActivity.this, "下载我的商店资料错误",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			default:
				break;
			}
			// Runs for every result, whatever the outcome.
			setProgressBarIndeterminateVisibility(false);

		}
	}
}

/*
 * Shows one traffic line's name, time, text and picture, fetched from the URL passed in the
 * launching intent under "url". onCreate sets up a custom title bar, binds the views and starts
 * LoadTraInfo. Its background step checks connectivity and lets GetData.GetTrafficInfo fill
 * traInfoHashMap, and its UI-thread step either calls Processing or shows a toast. Processing
 * copies the map's text values into the views and hands the image URL to an ImageTask, whose
 * callback sets the bitmap once it is loaded. The map is written on the worker thread and read on
 * the UI thread only after the task reports success.
 */
package cn.selnelin.mygod;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.actionbarsherlock.app.SherlockActivity;

import java.util.HashMap;

public class TrafficInfoActivity extends SherlockActivity {

	/**
	 * Filled on the background thread by GetData.GetTrafficInfo and read by Processing only when
	 * that call returned true.
	 */
	private HashMap<String, String> traInfoHashMap = new HashMap<String, String>();
	private TextView nameTV = null;
	private TextView timeTV = null;
	private TextView infoTV = null;
	private ImageView imageView = null;

	/**
	 * Empty until onCreate reads the "url" extra; it becomes null if the intent carries no such
	 * extra.
	 */
	private String mURL = "";

	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public ImageView imageButton2 = null;

	/**
	 * Binds the custom title bar, so it must run after setFeatureInt in onCreate. The left button
	 * closes only this screen; the right one also closes TrafficActivity through its static
	 * instance when that is set. Both touch listeners return false, so the touch is not consumed.
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("线路站点");
		imageButton1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				if (TrafficActivity.intance != null) {
					TrafficActivity.intance.finish();
				}
				return false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom-title feature has to be requested before super.onCreate and setContentView,
		// and the title layout is applied afterwards through setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trainfo_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		TitleOperation();

		mURL = getIntent().getStringExtra("url");
		nameTV = (TextView) findViewById(R.id.trainfoNameTV);
		timeTV = (TextView) findViewById(R.id.trainfoTimeTV);
		infoTV = (TextView) findViewById(R.id.trainfoContentTV);
		imageView = (ImageView) findViewById(R.id.trainfoIV);

		new LoadTraInfo().execute();
	}

	/**
	 * Result codes: 0 means loaded, -1 means the fetch failed and -3 means no network; any other
	 * value falls through the switch without a toast.
	 */
	private class LoadTraInfo extends AsyncTask<Object, Object, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Integer doInBackground(Object... params) {

			if (InternetHandler.isConnect(TrafficInfoActivity.this)) {
				if (GetData.GetTrafficInfo(TrafficInfoActivity.this,
						traInfoHashMap, mURL))
					return 0;
				else
					return -1;
			} else
				return -3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				Processing();
				break;
			case -1:
				Toast.makeText(TrafficInfoActivity.this, "无法加载相关交通信息",
						Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(TrafficInfoActivity.this, "网络未连接，无法加载相关交通信息",
						Toast.LENGTH_SHORT).show();
				break;
			}
			setProgressBarIndeterminateVisibility(false);
		}
	}

	public void Processing() {
		// Expects the keys traLineName, traLineTime, traLineText and traLineImageURL to have been
		// filled by GetData.GetTrafficInfo.
		nameTV.setText(traInfoHashMap.get("traLineName").toString());
		timeTV.setText(traInfoHashMap.get("traLineTime").toString());
		infoTV.setText(traInfoHashMap.get("traLineText").toString());

		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {

			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				// The position argument is not used here; the task is started with -1 below.
				try {
					imageView.setImageBitmap(imageDrawable);
				} catch (Exception e) {
				}

			}
		});
		try {
			String url = traInfoHashMap.get("traLineImageURL").toString();
			// Only strings containing "http" are fetched; for example, an empty string or a
			// relative path shows the logo1 background instead.
			if (url.length() > 0 && url.contains("http")) {
				// The MD5 of the URL is the cache file name under AppLife/img/, so the same URL
				// always maps to the same file name.
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(-1,
						FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			} else
				imageView.setBackgroundResource(R.drawable.logo1);
		} catch (Exception e) {
			// Any exception here, including a missing image key, is printed and leaves the image
			// view unchanged.
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}

/*
 * Shows the details of one bill message chosen in MonthBillActivity. onCreate reads the title,
 * addtime, regionname and url extras, binds the views and starts LoadNoticeInfo. That task fetches
 * the item at url into hashMap through GetData.GetMonthBillInfo on a background thread. On
 * success, Processing fills the text views from the extras and from hashMap's "content". It
 * downloads "image" through ImageTask when the value looks like an http URL, and hides the image
 * view otherwise. The second title button closes both this screen and the list screen.
 */
package cn.selnelin.mygod;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.HashMap;

public class MonthBillInfoActivity extends SherlockActivity {
	//用于显示消息内容（含标题、内容、发送者、显示时间、图片）
	private HashMap<String, Object> hashMap = new HashMap<String, Object>();
	private TextView titleTV = null;
	private TextView timeTV = null;
	private TextView authTV = null;
	private TextView contentTV = null;
	private ImageView noticeIV = null;
	private TextView bottomAuthTV = null;
	private TextView bottomTimeTV = null;
	//存储来自上一个页面的参数
	private String mTitle = "";
	private String mTime = "";
	private String mAuth = "";
	private String mURL = "";

	//titlebar相关
	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public ImageView imageButton2 = null;

	//titlebar按钮监听器
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("信息详情");
		imageButton1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				MonthBillInfoActivity.this.finish();
			}
		});
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The list screen is closed only when its static instance is set.
				if (MonthBillActivity.instance != null)
					MonthBillActivity.instance.finish();
				MonthBillInfoActivity.this.finish();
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

		//接收来自上一个页面传递来的参数
		Intent intent = getIntent();
		// These values come from MonthBillActivity's item click. getStringExtra gives null for any
		// extra that is absent.
		mTitle = intent.getStringExtra("title");
		mTime = intent.getStringExtra("addtime");
		mAuth = intent.getStringExtra("regionname");
		mURL = intent.getStringExtra("url");

		//初始化界面控件
		titleTV = (TextView) findViewById(R.id.titleTV);
		timeTV = (TextView) findViewById(R.id.timeTV);
		authTV = (TextView) findViewById(R.id.authTV);
		contentTV = (TextView) findViewById(R.id.contentTV);
		noticeIV = (ImageView) findViewById(R.id.noticeIV);
		bottomAuthTV = (TextView) findViewById(R.id.bottomAuthTV);
		bottomTimeTV = (TextView) findViewById(R.id.bottomTimeIV);

		//加载信息
		new LoadNoticeInfo().execute();
	}

	/**
	 * 描述：显示加载的详情内容并填充到页面上
	 * 
	 */
	public void Processing() {
		titleTV.setText(mTitle);
		timeTV.setText(mTime);
		authTV.setText(mAuth);
		contentTV.setText(hashMap.get("content").toString());
		bottomAuthTV.setText(mAuth);
		// The bottom line keeps only the text before the first space: an addtime of "A B" shows
		// "A", and a value with no space is shown whole.
		String[] str = mTime.split(" ");
		bottomTimeTV.setText(str[0]);
		// 创建加载图片处理的类
		if (hashMap.get("image").toString().length() > 0
				&& hashMap.get("image").toString().contains("http")) {
			// The view is hidden only when "image" is empty or has no "http"; otherwise it stays
			// visible while the bitmap downloads.
			ImageTask mImageTask = new ImageTask();
			//图片加载完毕时的处理方法
			mImageTask.setImageTaskCallback(new ImageTaskCallback() {
				//接口实现类
				@Override
				public void imageLoaded(int position, Bitmap imageDrawable) {
					try {
						//上述方法加载完的图片设置
						noticeIV.setImageBitmap(imageDrawable);
					} catch (Exception e) {
					}
				}
			});
			try {
				String url = hashMap.get("image").toString();
				String fileName = MD5.getMD5Str(url);
				// Position -1 is passed because there is no list row here. The callback ignores
				// the position and sets the single image view.
				mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			noticeIV.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class LoadNoticeInfo extends AsyncTask<Object, Object, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the indeterminate progress indicator in the title area while the fetch runs.
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (InternetHandler.isConnect(MonthBillInfoActivity.this)) {
				// 若网络连接正常继续
				if(!mURL.equals("")){
					return !GetData.GetMonthBillInfo(
							MonthBillInfoActivity.this, hashMap, mURL, "") ? -1 : 0;
				}
				else
					return -1;
			} else {
				return -3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				Processing();
				break;
			case -1:
				Toast.makeText(MonthBillInfoActivity.this, "下载我的商店资料错误",
						Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(MonthBillInfoActivity.this,
						"网络未连接，无法从服务器上下载我的店铺资料", Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs after every result code, once the toast or the content display is done.
			setProgressBarIndeterminateVisibility(false);
		}
	}
}

/*
 * Shows the user's profile header with nickname and avatar, an unread-comment badge and links to
 * their comments and their posts. The badge count arrives as the zcount intent extra. The profile
 * is fetched by an AsyncTask that hands mainHashMap to GetData; on success, Processing fills the
 * nickname and downloads the avatar. Opening the comments screen also hides this screen's badge,
 * hides CallFragment's new-comment tip and resets the background of the second tab in
 * TabHostActivity.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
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
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.RoundedImageView;

import java.util.HashMap;

public class MyInviteInfoActivity extends Activity {
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private View countView = null;
	private RoundedImageView inviterLogo = null;
	private TextView nickName = null;
	private View myCommentView = null;
	private View myInviteView = null;
	private TextView unreadComment = null;
	/**
	 * Handed to GetData by the background task; Processing reads its nickname and headimage
	 * entries afterwards.
	 */
	private HashMap<String, Object> mainHashMap = new HashMap<String, Object>();
	private Intent intent = null;
	
	/* *
	 * 标题栏 
	 */
	public void TitleOperation() {
		this.titleView = (TextView) findViewById(R.id.titleTextView);
		this.imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleView.setText("我的贴吧历史");
		imageButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyInviteInfoActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 定制标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myinviteinfo_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
		// Listen runs after Init because it attaches handlers to the views that Init looks up.
		Listen();
	}
	
	/* *
	 * 初始化
	 */
	private void Init() {
		TitleOperation();
		countView = findViewById(R.id.countRelativeLayout);
		inviterLogo = (RoundedImageView) findViewById(R.id.inviterLogo);
		nickName = (TextView) findViewById(R.id.myNickName);
		myCommentView = findViewById(R.id.myCommentView);
		myInviteView = findViewById(R.id.myInviteView);
		unreadComment = (TextView) findViewById(R.id.unreadTextView);
		// A missing extra gives 0, which hides the badge; e.g. zcount 3 shows "3".
		int unreadCount = getIntent().getIntExtra("zcount", 0);
		if (unreadCount > 0) {
			unreadComment.setText(String.valueOf(unreadCount));
			unreadComment.setVisibility(View.VISIBLE);
		} else {
			unreadComment.setVisibility(View.GONE);
		}
		new LoadHistoryInvite().execute();
	}
	
	/* *
	 * 交互事件监听
	 */
	private void Listen() {
		countView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		myCommentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(MyInviteInfoActivity.this,
						MyCommentActivity.class);
				startActivity(intent);
				// Going to the comments clears the badge here and the matching tip in
				// CallFragment; that static view is null-checked before use.
				unreadComment.setVisibility(View.GONE);
				if (CallFragment.newTipTextView != null) {
					CallFragment.newTipTextView.setVisibility(View.GONE);
				}
				// Child 1 of the tab widget is the second tab, whose background is set to
				// mmfooter_bg.
				TabHostActivity.mTabHost.getTabWidget().getChildAt(1)
				.setBackgroundResource(R.drawable.mmfooter_bg);
			}
		});
		myInviteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyInviteInfoActivity.this,
						MyInviteListActivity.class);
				startActivity(intent);
			}
		});
	}
	/* *
	 * 数据处理
	 */
	public void Processing() {
		
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				// -1 is the position passed for the avatar below, so only that request updates
				// inviterLogo; exceptions from setting the bitmap are ignored.
				if (position == -1) {
					try {
						inviterLogo.setImageBitmap(imageDrawable);
					} catch(Exception e) {
					}
				}
			}
		});
		// A missing nickname or headimage entry throws on toString and is caught, which also skips
		// the avatar download.
		try {
			nickName.setText(mainHashMap.get("nickname").toString());
			String URL = mainHashMap.get("headimage").toString();
			// The avatar is cached in AppLife/img/ on the SD card under the MD5 of its URL.
			String name = MD5.getMD5Str(URL);
			mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"), name, URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* *
	 * 异步任务，加载历史贴吧 
	 */
	private class LoadHistoryInvite extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes: 0 when GetData reports success, -1 when it does not, -3 with no
			// connection.
			if (InternetHandler.isConnect(MyInviteInfoActivity.this)) {
				String paramStr = "&userid="
						+ SharedPreferencesHandler.getString(
								MyInviteInfoActivity.this, "UserID", "");
				if (GetData.GetMyInvitation(
						MyInviteInfoActivity.this,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getlishi", mainHashMap, paramStr)) {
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
			// This screen has no refresh state to clear, so each result leads only to a toast or
			// to Processing.
			switch (result) {
			case -3:
				Toast.makeText(MyInviteInfoActivity.this, "网络未连接，无法获取相关历史贴子",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(MyInviteInfoActivity.this, "无更多相关历史贴子",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			default:
				break;
			}
		}  
	}
}

/*
 * Startup screen: onCreate shows the welcome layout, re-posts the remembered login when needed,
 * then starts LoadTask in the background. LoadTask stores the IMSI, seeds the current region and
 * its home-page URL when none is saved, refreshes the ad list and copies the bundled category
 * database once. Its onPostExecute opens either the guide (flag Applife108 true, or never stored)
 * or TabHostActivity, then finishes this activity so Back does not return here.
 */
package cn.selnelin.applife;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.selnelin.control.GetADList;
import cn.selnelin.control.GetHomeData;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.internet.SamFile;
import cn.selnelin.utils.PhoneInfo;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;


/**
 * 启动页：准备应用需要的设置，第一次运行时显示引导页，否则进入主界面
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);

		AutoLogin();
		new LoadTask().execute();
	}

	/** 自动登录：用记住的账号密码重新登录，取得会话；不自动登录的，重新启动后需要再登录 */
	private void AutoLogin() {
		// Nothing to do unless a previous login was recorded.
		if (!SharedPreferencesHandler.getBoolean(this, "LonInState", false))
			return;
		// Auto-login counts as on when the setting was never stored; the reply text is collected
		// into a StringBuilder that nothing reads afterwards.
		if (SharedPreferencesHandler.getBoolean(this, "IsAutoLogin", true)) {
			String[] valueArray = { SharedPreferencesHandler.getString(this, "LogInCount", ""),
					SharedPreferencesHandler.getString(this, "LogInPW", "") };
			new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=ninelogin",
					new String[] { "username", "password" }, valueArray).postBringString(new StringBuilder());
		} else {
			// With auto-login off, the stored login state is cleared so the user must log in
			// again.
			SharedPreferencesHandler.putBoolean(this, "LonInState", false);
		}
	}

	/** 准备设置：IMSI，当前小区（默认小区1）和它的首页地址 */
	private class LoadTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			String imsi = null;
			try {
				imsi = PhoneInfo.getIMSI(WelcomeActivity.this);
			} catch (SecurityException e) {
				// 新系统不允许普通应用读取IMSI
			}
			// A missing or unreadable IMSI is stored as an empty string, so readers of the key
			// never get null.
			SharedPreferencesHandler.putString(WelcomeActivity.this, "IMSI", imsi == null ? "" : imsi);

			// Only when no home URL is saved: the region defaults to 1, is written back, and the
			// URL is built from it, e.g. region 1 gives ...act=shouyezong&Regionid=1.
			if (SharedPreferencesHandler.getString(WelcomeActivity.this, "FragmentCommUrl", "").equals("")) {
				int regionID = SharedPreferencesHandler.getInt(WelcomeActivity.this, "NowRegionID", 1);
				SharedPreferencesHandler.putInt(WelcomeActivity.this, "NowRegionID", regionID);
				SharedPreferencesHandler.putString(WelcomeActivity.this, "FragmentCommUrl",
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shouyezong&Regionid=" + regionID);
			}

			// 动态资讯：从服务器取来存入本地资讯库
			GetADList.load(WelcomeActivity.this);

			// 黄页分类库：没装过或要求重新加载(last_db=0)时从res/raw复制
			if (SharedPreferencesHandler.getInt(WelcomeActivity.this, "last_db", 0) < 1
					&& new SamFile().write2SDFromInput("AppLife/data/", "type.db", getResources().openRawResource(R.raw.type)) != null)
				SharedPreferencesHandler.putInt(WelcomeActivity.this, "last_db", 1);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// 第一次运行显示引导页，引导页结束后进入主界面
			if (SharedPreferencesHandler.getBoolean(WelcomeActivity.this, "Applife108", true))
				GetHomeData.isShowGuideView(WelcomeActivity.this);
			else
				startActivity(new Intent(WelcomeActivity.this, TabHostActivity.class));
			finish();
		}
	}
}

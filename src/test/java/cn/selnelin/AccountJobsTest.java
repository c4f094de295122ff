package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: register, login, find password, personal info and logout, and the me tab. */
public class AccountJobsTest extends AppTest {

	private Activity tabs;

	@Test
	public void registerFromTheMeTabThenPickACommunity() throws Exception {
		meTab();
		click(tabs, R.id.registerBtn);
		Activity reg = next();
		click(reg, R.id.agressmentIV);
		Activity licence = next();
		assertTrue(texts(licence).contains("软件许可协议"));
		touch(licence.findViewById(R.id.imageButton1));
		assertTrue(licence.isFinishing());
		assertTrue(((CheckBox) reg.findViewById(R.id.agreeCheckBox)).isChecked());

		type(reg, R.id.registerName, "小李");
		type(reg, R.id.registerPhoneNumber, "13900000009");
		click(reg, R.id.authCodeButton);
		waitToast("短信发送成功");
		Button codeBtn = (Button) reg.findViewById(R.id.authCodeButton);
		assertFalse(codeBtn.isEnabled());
		assertTrue(codeBtn.getText().toString(), codeBtn.getText().toString().endsWith("秒"));
		type(reg, R.id.authCodeEditText, server.db.find("codes", "phone", "13900000009").getString("code"));
		type(reg, R.id.passwordEditText, "abc_123");
		click(reg, R.id.registerButton);

		ActivityController<? extends Activity> r2c = controller(AppStart.nextStarted());
		Activity r2 = r2c.get();
		JSONObject u = server.db.find("users", "phone", "13900000009");
		assertEquals("小李", u.getString("nickname"));
		assertEquals("abc_123", u.getString("password"));
		assertEquals(u.getString("id"), prefs("UserID"));
		assertTrue(SharedPreferencesHandler.getBoolean(r2, "LonInState", false));
		assertTrue(texts(r2), texts(r2).contains("小李\n13900000009"));

		// avatar from the camera
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStore0.class, MediaStore.AUTHORITY);
		click(r2, R.id.logoImageView);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.popup_camera).performClick();
		takePhoto(r2);

		// a community from the search screen: the first is the default
		click(r2, R.id.searchRegionTextView);
		Activity search = next();
		type(search, R.id.regionSearchEditText, "阳光");
		click(search, R.id.regionSearchButton);
		waitFor(() -> search.findViewById(R.id.regionResultView).getVisibility() == View.VISIBLE);
		assertTrue(texts(search).contains("阳光花园"));
		click(search, R.id.regionAddButton);
		assertTrue(search.isFinishing());
		r2c.pause().resume();
		assertTrue(texts(r2).contains("阳光花园"));

		click(r2, R.id.enterButton);
		waitFor(() -> r2.isFinishing());
		List<JSONObject> belongs = server.db.where("belongs", "userid", u.getInt("id"));
		assertEquals(1, belongs.size());
		assertEquals(2, belongs.get(0).getInt("regionid"));
		assertEquals(1, belongs.get(0).getInt("muren"));
		assertEquals(2, u.getInt("regionId"));
		assertTrue(u.getString("head"), u.getString("head").startsWith(server.url() + "files/"));
		assertEquals(2, SharedPreferencesHandler.getInt(r2, "NowRegionID", -1));
		resume(tabs);
		assertEquals(0, TabHostActivity.mTabHost.getCurrentTab());
	}

	/** The device's media store, as far as a camera intent needs it: it knows no file (a file:// output stays so). */
	public static class MediaStore0 extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return new Bundle();
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The camera the screen asked for writes a photo where it was told to. */
	private static void takePhoto(Activity a) throws Exception {
		Intent camera = AppStart.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the file the screen noted for the photo
		FileOutputStream fos = new FileOutputStream(prefs("the_img_from_camera_path"));
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	// ---- steps

	/** The app from its start, on the me tab. */
	private void meTab() throws Exception {
		tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(3);
		waitFor(() -> tabs.findViewById(R.id.otherLV) != null);
	}

	private static Activity next() throws Exception {
		return AppStart.launch(AppStart.nextStarted());
	}

	private static ActivityController<? extends Activity> controller(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static void resume(Activity a) {
		Instrumentation in = ActivityThread.currentActivityThread().getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
	}

	private static String prefs(String key) {
		return SharedPreferencesHandler.getString(RuntimeEnvironment.getApplication(), key, "");
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void waitToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}

/*
 * Robolectric tests that walk the account screens as a user would: most start from the me tab,
 * type into fields, click, wait for toasts, then check both the server's database (rows in users,
 * codes, belongs) and the shared preferences the app saved. SMS codes are read from the server's
 * codes table rather than from a phone. Static state that outlives a test, such as
 * LoginActivity.instance, Register2Activity.list and TabHostActivity.mTabHost, is reset or read
 * directly where a test depends on it. Camera steps need MediaStore0 registered and the photo path
 * the screen keeps under the_img_from_camera_path.
 */
package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.mygod.LoginActivity;
import cn.selnelin.mygod.Register2Activity;
import cn.selnelin.mygod.RegionSearchActivity;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, jobs 1-3: register, login, find password (the me tab's logged-out buttons). */
public class AccountJobsTest extends MeTabSteps {

	/**
	 * Covers the whole sign-up: the licence screen closed both ways, an SMS code, the account
	 * created on the server, a camera avatar, a community picked by search, and the final enter
	 * that stores everything and returns to the first tab.
	 */
	@Test
	public void registerFromTheMeTabThenPickACommunity() throws Exception {
		meTab();
		click(tabs, R.id.registerBtn);
		Activity reg = next();
		click(reg, R.id.agressmentIV);
		Activity licence = next();
		// its right title button closes it and the register screen, with no login screen opened since the start
		// (LoginActivity.instance is a static that outlives a test here)
		LoginActivity.instance = null;
		touch(licence.findViewById(R.id.imageButton2));
		// The right title button finishes the licence screen and the register screen together.
		assertTrue(licence.isFinishing() && reg.isFinishing());
		click(tabs, R.id.registerBtn);
		reg = next();
		click(reg, R.id.agressmentIV);
		licence = next();
		assertTrue(texts(licence).contains("软件许可协议"));
		touch(licence.findViewById(R.id.imageButton1));
		assertTrue(licence.isFinishing());
		// Accepting the licence with the left title button ticks the agreement box on the register
		// screen.
		assertTrue(((CheckBox) reg.findViewById(R.id.agreeCheckBox)).isChecked());

		type(reg, R.id.registerName, "小李");
		type(reg, R.id.registerPhoneNumber, "13900000009");
		click(reg, R.id.authCodeButton);
		waitToast("短信发送成功");
		// After the code is sent the button is disabled and its text counts down in seconds.
		Button codeBtn = (Button) reg.findViewById(R.id.authCodeButton);
		assertFalse(codeBtn.isEnabled());
		assertTrue(codeBtn.getText().toString(), codeBtn.getText().toString().endsWith("秒"));
		// The code is taken from the server's codes row for this phone, standing for the SMS the
		// user would read.
		type(reg, R.id.authCodeEditText, server.db.find("codes", "phone", "13900000009").getString("code"));
		type(reg, R.id.passwordEditText, "abc_123");
		click(reg, R.id.registerButton);

		// A controller rather than a plain activity, so the test can later drive this screen
		// through pause and resume.
		ActivityController<? extends Activity> r2c = controller(AppStart.nextStarted());
		Activity r2 = r2c.get();
		JSONObject u = server.db.find("users", "phone", "13900000009");
		assertEquals("小李", u.getString("nickname"));
		assertEquals("abc_123", u.getString("password"));
		// Registering also logs in: the new server id is saved as UserID and LonInState is set.
		assertEquals(u.getString("id"), prefs("UserID"));
		assertTrue(SharedPreferencesHandler.getBoolean(r2, "LonInState", false));
		assertTrue(texts(r2), texts(r2).contains("小李\n13900000009"));

		// avatar from the camera
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaStore0 under the media store authority, so the camera intent the screen
		// builds finds a provider.
		Robolectric.setupContentProvider(MediaStore0.class, MediaStore.AUTHORITY);
		click(r2, R.id.logoImageView);
		popup().findViewById(R.id.popup_camera).performClick();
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
		// The picked community appears only after this screen passes through pause and resume,
		// which the next wait checks.
		r2c.pause().resume();
		waitFor(() -> texts(r2).contains("阳光花园"));

		click(r2, R.id.enterButton);
		waitFor(() -> r2.isFinishing());
		// One belongs row links the user to region 2, the first search result, with muren 1; the
		// user row also gets regionId 2 and a head URL under the server's files/.
		List<JSONObject> belongs = server.db.where("belongs", "userid", u.getInt("id"));
		assertEquals(1, belongs.size());
		assertEquals(2, belongs.get(0).getInt("regionid"));
		assertEquals(1, belongs.get(0).getInt("muren"));
		assertEquals(2, u.getInt("regionId"));
		assertTrue(u.getString("head"), u.getString("head").startsWith(server.url() + "files/"));
		assertEquals(2, SharedPreferencesHandler.getInt(r2, "NowRegionID", -1));
		// Back on the tab screen the host shows tab 0.
		resume(tabs);
		assertEquals(0, TabHostActivity.mTabHost.getCurrentTab());
	}

	/**
	 * Logs in with both remember boxes left ticked, then checks the saved account, the me tab's
	 * summary and a later login screen filled in from the saved values.
	 */
	@Test
	public void loginRemembersTheAccountAndTheMeTabShowsIt() throws Exception {
		meTab();
		click(tabs, R.id.loginBtn);
		Activity login = next();
		// Both boxes are ticked by default, so a plain login saves the password and turns on
		// auto-login.
		assertTrue(((CheckBox) login.findViewById(R.id.remPWCheckBox)).isChecked());
		assertTrue(((CheckBox) login.findViewById(R.id.autoLoginCheckBox)).isChecked());
		type(login, R.id.editTextUsername, "13800000002");
		type(login, R.id.editTextPassword, "123456");
		click(login, R.id.loginBtn);
		waitToast("登录成功");
		assertTrue(login.isFinishing());
		assertEquals("2", prefs("UserID"));
		assertEquals("1", prefs("UserBelongRegionID"));
		assertTrue(SharedPreferencesHandler.getBoolean(login, "LonInState", false));
		assertEquals("13800000002", prefs("LogInCount"));
		assertEquals("123456", prefs("LogInPW"));
		assertTrue(SharedPreferencesHandler.getBoolean(login, "IsAutoLogin", false));

		resume(tabs);
		// The phone number is shown with its middle four digits starred: 13800000002 becomes
		// 138****0002.
		waitFor(() -> texts(tabs).contains("老王\n138****0002\n我的小区： 幸福小区"));
		assertEquals(View.GONE, tabs.findViewById(R.id.loginRegView).getVisibility());

		// the next login screen is filled in
		Activity again = AppStart.launch(new Intent(tabs, login.getClass()));
		assertEquals("13800000002", text(again, R.id.editTextUsername));
		assertEquals("123456", text(again, R.id.editTextPassword));
	}

	/**
	 * Recovers a password by SMS code, then logs in with it from the login screen that stayed open
	 * underneath.
	 */
	@Test
	public void findPasswordThenLogInWithTheNewOne() throws Exception {
		meTab();
		click(tabs, R.id.loginBtn);
		Activity login = next();
		itemClick(login, R.id.loginListView, 0);
		Activity find = next();
		type(find, R.id.bindPhoneNumET, "13800000003");
		click(find, R.id.authButton1);
		waitToast("短信发送成功");
		type(find, R.id.authET, server.db.find("codes", "phone", "13800000003").getString("code"));
		type(find, R.id.passwordEditText, "new_pw1");
		click(find, R.id.sendButton);
		waitToast("找回密码成功,请用刚才输入的密码进行登录");
		assertTrue(find.isFinishing());
		assertEquals("new_pw1", server.db.find("users", "phone", "13800000003").getString("password"));

		type(login, R.id.editTextUsername, "13800000003");
		type(login, R.id.editTextPassword, "new_pw1");
		click(login, R.id.loginBtn);
		waitToast("登录成功");
		assertEquals("3", prefs("UserID"));
	}

	/**
	 * Walks the register checks in order: empty phone, short phone, incomplete form, password
	 * format, agreement unticked, then the server's answers. Local checks show their toast at once
	 * and are read straight away; server checks are awaited.
	 */
	@Test
	public void registerRulesAndTakenPhoneOrNickname() throws Exception {
		meTab();
		click(tabs, R.id.registerBtn);
		Activity reg = next();
		click(reg, R.id.authCodeButton);
		assertEquals("请先填写手机号码", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.registerPhoneNumber, "1380000");
		click(reg, R.id.authCodeButton);
		assertEquals("请填写11位手机号码", ShadowToast.getTextOfLatestToast());
		click(reg, R.id.registerButton);
		assertEquals("请完整填写注册信息", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.registerPhoneNumber, "13800000001");
		type(reg, R.id.authCodeEditText, "123456");
		type(reg, R.id.passwordEditText, "ab");
		click(reg, R.id.registerButton);
		assertEquals("密码格式不正确，只能是字母、数字、下划线，长度6-12位", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.passwordEditText, "abc_123");
		// Each performClick toggles the box, so this unticks it and the later click ticks it
		// again.
		reg.findViewById(R.id.agreeCheckBox).performClick();
		click(reg, R.id.registerButton);
		assertEquals("注册必须同意相关协议", ShadowToast.getTextOfLatestToast());
		reg.findViewById(R.id.agreeCheckBox).performClick();
		type(reg, R.id.registerName, "新人");
		click(reg, R.id.registerButton);
		// 13800000001 already belongs to a server user, and the next attempt reuses a taken
		// nickname.
		waitToast("该手机号码已被注册");
		type(reg, R.id.registerPhoneNumber, "13900000008");
		type(reg, R.id.registerName, "老王");
		click(reg, R.id.registerButton);
		waitToast("该昵称已被使用");
		type(reg, R.id.registerName, "新人");
		click(reg, R.id.registerButton);
		waitToast("会员注册失败"); // no code was sent to this phone
		// The server still holds only its three starting users, so no failed attempt created an
		// account.
		assertEquals(3, server.db.rows("users").size());
		assertFalse(reg.isFinishing());
	}

	/**
	 * Login with empty fields or a wrong password, then recovery for an unknown phone and with a
	 * wrong code; nothing on the server or in preferences may change.
	 */
	@Test
	public void loginAndFindPasswordFailures() throws Exception {
		meTab();
		click(tabs, R.id.loginBtn);
		Activity login = next();
		click(login, R.id.loginBtn);
		// Empty fields are reported in the inline error text, not by a toast.
		assertEquals(View.VISIBLE, login.findViewById(R.id.textViewErr).getVisibility());
		assertEquals("账号和密码不能为空", text(login, R.id.textViewErr));
		type(login, R.id.editTextUsername, "13800000001");
		type(login, R.id.editTextPassword, "654321");
		click(login, R.id.loginBtn);
		waitToast("登录失败,请正确填写账号和密码 并检查网络是否连接");
		assertFalse(login.isFinishing());
		assertFalse(SharedPreferencesHandler.getBoolean(login, "LonInState", false));

		itemClick(login, R.id.loginListView, 0);
		Activity find = next();
		type(find, R.id.bindPhoneNumET, "13911112222");
		click(find, R.id.authButton1);
		waitToast("电话号码未注册");
		// An unregistered phone leaves the code button enabled, since no countdown starts.
		assertTrue(((Button) find.findViewById(R.id.authButton1)).isEnabled());
		type(find, R.id.bindPhoneNumET, "13800000001");
		type(find, R.id.authET, "000000");
		type(find, R.id.passwordEditText, "new_pw1");
		click(find, R.id.sendButton);
		waitToast("找回密码成功失败");
		// User 1 keeps the password 123456 after the wrong code 000000.
		assertEquals("123456", server.db.find("users", "id", 1).getString("password"));
	}

	/**
	 * A cancelled camera run must not lose the avatar path: the second photo arrives after the
	 * screen has been recreated, and the stored path still leads to it.
	 */
	@Test
	public void theRegisterAvatarSurvivesACancelledCameraAndAScreenMadeAnew() throws Exception {
		loggedInMeTab("13800000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStore0.class, MediaStore.AUTHORITY);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // what is no picture decodes to none, as on a phone
		ActivityController<Register2Activity> r2c = Robolectric.buildActivity(Register2Activity.class, new Intent(tabs, Register2Activity.class)
				.putExtra("RegisterView", true).putExtra("nickname", "小明").putExtra("phoneNum", "13800000001")).setup();
		click(r2c.get(), R.id.logoImageView);
		popup().findViewById(R.id.popup_camera).performClick();
		// The cancel is delivered for the first camera intent.
		shadowOf(r2c.get()).receiveResult(camera(), Activity.RESULT_CANCELED, null);

		// the photo taken while the system made the screen anew
		click(r2c.get(), R.id.logoImageView);
		popup().findViewById(R.id.popup_camera).performClick();
		camera();
		// A real 40x40 JPEG is written to the noted path, because invalid image data no longer
		// decodes here.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(prefs("the_img_from_camera_path")));
		r2c.recreate();
		Activity r2 = r2c.get();
		// The recreated instance gets the result directly, with request code 0 and no data, since
		// the photo is in the file.
		shadowOf(r2).callOnActivityResult(0, Activity.RESULT_OK, null);
		click(r2, R.id.enterButton);
		waitFor(() -> r2.isFinishing());
		String head = server.db.find("users", "id", 1).getString("head");
		assertTrue(head, head.startsWith(server.url() + "files/"));
	}

	@Test
	public void findPasswordAndRegisterLeaveNoSmsWatcherBehind() throws Exception {
		meTab();
		Uri sms = Uri.parse("content://sms/");
		click(tabs, R.id.registerBtn);
		ActivityController<? extends Activity> reg = controller(AppStart.nextStarted());
		// Exactly one observer while the register screen lives; zero after its destroy.
		assertEquals(1, shadowOf(reg.get().getContentResolver()).getContentObservers(sms).size());
		reg.pause().stop().destroy();
		assertEquals(0, shadowOf(reg.get().getContentResolver()).getContentObservers(sms).size());
		click(tabs, R.id.loginBtn);
		Activity login = next();
		itemClick(login, R.id.loginListView, 0);
		ActivityController<? extends Activity> find = controller(AppStart.nextStarted());
		assertEquals(1, shadowOf(find.get().getContentResolver()).getContentObservers(sms).size());
		// The left title button of the find-password screen finishes it, before its lifecycle is
		// run down to destroy.
		touch(find.get().findViewById(R.id.imageButton1));
		assertTrue(find.get().isFinishing());
		find.pause().stop().destroy();
		assertEquals(0, shadowOf(find.get().getContentResolver()).getContentObservers(sms).size());
	}

	/** The device's media store, as far as a camera intent needs it: it knows no file, so a file:// output stays one. */
	public static class MediaStore0 extends ContentProvider {
		/**
		 * call answers with an empty Bundle and query with null, so any lookup through this
		 * provider finds nothing.
		 */
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The camera the screen asked for writes its photo to the file the screen noted. */
	private static void takePhoto(Activity a) throws Exception {
		// The next started intent must be the camera capture, with nothing started in between.
		Intent camera = AppStart.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		photo(new File(prefs("the_img_from_camera_path")));
		// RESULT_OK with null data, since the screen reads the photo from its own file.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The camera the screen started (what the app started before it left aside). */
	private static Intent camera() throws Exception {
		Intent next = AppStart.nextStarted();
		// Skips intents started before the camera, such as the popup's own; the first capture
		// intent is returned.
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()))
			next = AppStart.nextStarted();
		return next;
	}

	/**
	 * Sends a down then an up event at (1,1) with one timestamp, which reaches a view's touch
	 * handling, unlike performClick.
	 */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * A community added while a second search is still running must be the one shown, not a result
	 * of the search in flight.
	 */
	@Test
	public void theCommunityShownIsTheOneAddedWhileANewSearchRuns() throws Exception {
		// The static list outlives tests, so it is emptied first.
		Register2Activity.list.clear();
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), RegionSearchActivity.class).putExtra("AddRegionForMe", true);
		Activity search = controller(pick).get();
		type(search, R.id.regionSearchEditText, "阳光");
		click(search, R.id.regionSearchButton);
		waitFor(() -> texts(search).contains("阳光花园"));
		// the next search is held at the server until the shown one has been added
		CountDownLatch[] held = hold(server.acts, "searchregion");
		type(search, R.id.regionSearchEditText, "幸福");
		click(search, R.id.regionSearchButton);
		// held[0] is awaited until the second search has reached the server; held[1] then lets it
		// answer, after the add.
		assertTrue(held[0].await(10, TimeUnit.SECONDS));
		click(search, R.id.regionAddButton);
		held[1].countDown();
		// One entry, the community shown when add was clicked.
		assertEquals(1, Register2Activity.list.size());
		assertEquals("阳光花园", Register2Activity.list.get(0).get("regionname"));
	}
}

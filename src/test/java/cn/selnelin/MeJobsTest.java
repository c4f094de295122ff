/*
 * Drives the me tab and the screens it opens through Robolectric, as a user would, and checks both
 * what the screens show and what the test server stored. Each test starts from loggedInMeTab or
 * meTab, which leave the main activity in the inherited tabs field. Taps start activities that
 * AppStart.nextStarted hands back and that AppStart.launch or controller then brings up. Results
 * from other screens are fed back with the shadow's receiveResult or callOnActivityResult.
 * Asynchronous outcomes are awaited with waitFor or waitToast before server rows are asserted, and
 * toast and list texts are matched exactly.
 */
package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import cn.selnelin.TwoDimensionCodeScan.CaptureActivity;
import cn.selnelin.applife.R;
import cn.selnelin.mygod.ShowTwodimensionActivity;
import cn.selnelin.store.SetupStore2Activity;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue 8, jobs 4-5: personal info and logout, and the me tab's entries. */
public class MeJobsTest extends MeTabSteps {

	@Test
	public void personalInfoSavesAvatarNicknameAndGender() throws Exception {
		// Later assertions read the users row with id 1, so this phone must be that row's phone.
		// loggedInMeTab seeds the remembered-login preferences from it and waits until the header
		// shows the nickname.
		loggedInMeTab("13800000001");
		Activity info = AppStart.launch(personalInfoIntent());
		assertEquals("小明", text(info, R.id.countNameET));
		// The masked phone, the password entry and the current region must appear as consecutive
		// entries of texts(info).
		assertTrue(texts(info).contains("138****0001\n修改密码\n幸福小区"));
		Spinner sex = (Spinner) info.findViewById(R.id.sexSpinner);
		// Selecting position 2 later stores gender "2", so position 1 here reflects the stored
		// gender.
		assertEquals(1, sex.getSelectedItemPosition());

		// avatar: a photo from the album, cropped
		click(info, R.id.modifyLogoLayout);
		// The logo layout opens a popup, and its album entry asks the system for content.
		popup().findViewById(R.id.popup_photoAlbum).performClick();
		Intent album = AppStart.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// The returned Uri points at a real PNG written by photo, so the app can decode what it
		// was given.
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(new File(info.getCacheDir(), "me.png")))));
		Intent crop = AppStart.nextStarted();
		Activity clip = AppStart.launch(crop);
		assertTrue(texts(clip).contains("移动与缩放"));
		// The clip screen finishes with a result that Robolectric does not route on its own, so
		// the next line hands it to the info screen.
		click(clip, R.id.clipBtn);
		assertTrue(clip.isFinishing());
		shadowOf(info).receiveResult(crop, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());

		type(info, R.id.countNameET, "明仔");
		sex.setSelection(2);
		// Lets the spinner's selection callback run before the save; otherwise the old gender
		// could still be sent.
		ShadowLooper.idleMainLooper();
		click(info, R.id.modifyBtn);
		waitToast("个人信息修改成功");
		assertTrue(info.isFinishing());
		JSONObject u = server.db.find("users", "id", 1);
		assertEquals("明仔", u.getString("nickname"));
		assertEquals("2", u.getString("gender"));
		// A head URL under the server's files/ path shows that the cropped avatar was uploaded.
		// The message argument prints the stored value if this fails.
		assertTrue(u.getString("head"), u.getString("head").startsWith(server.url() + "files/"));
		// The header on the tabs screen refreshes with the new nickname above the masked phone.
		waitFor(() -> texts(tabs).contains("明仔\n138****0001"));
	}

	@Test
	public void changePasswordAndRebindThePhone() throws Exception {
		loggedInMeTab("13800000001");
		Activity info = AppStart.launch(personalInfoIntent());
		click(info, R.id.modifyPWView);
		Activity pw = next();
		type(pw, R.id.oldPW, "123456");
		// "abc" fails the local format check (6 to 12 letters, digits or underscores), so no
		// request is sent.
		type(pw, R.id.newPW, "abc");
		click(pw, R.id.modifyBtn);
		waitToast("密码格式不正确，只能是字母、数字、下划线，长度6-12位");
		// The format is valid but the old password is wrong, so the server refuses the change.
		type(pw, R.id.oldPW, "111111");
		type(pw, R.id.newPW, "pass_22");
		click(pw, R.id.modifyBtn);
		waitToast("修改密码失败");
		// The new password field still holds the value typed before; only the old one is
		// corrected.
		type(pw, R.id.oldPW, "123456");
		click(pw, R.id.modifyBtn);
		waitToast("修改密码成功");
		assertTrue(pw.isFinishing());
		assertEquals("pass_22", server.db.find("users", "id", 1).getString("password"));

		// The info screen is still open behind the finished password screen.
		click(info, R.id.rebindView);
		Activity rebind = next();
		type(rebind, R.id.rebindPhoneEditText, "13900000001");
		click(rebind, R.id.rebindAuthCodeButton);
		waitToast("短信发送成功");
		// The code is read from the server row that the SMS request created for the new phone.
		type(rebind, R.id.rebindAuthCodeEditText, server.db.find("codes", "phone", "13900000001").getString("code"));
		click(rebind, R.id.rebindButton);
		waitToast("手机号更换成功");
		// A successful rebind closes both the rebind screen and the info screen beneath it.
		assertTrue(rebind.isFinishing() && info.isFinishing());
		assertEquals("13900000001", server.db.find("users", "id", 1).getString("phone"));
		// The remembered login account follows the new phone.
		assertEquals("13900000001", prefs("LogInCount"));
		waitFor(() -> texts(tabs).contains("小明\n139****0001"));
	}

	@Test
	public void myCommunitiesThenLogout() throws Exception {
		loggedInMeTab("13800000001");
		// A controller is used rather than launch so the screen can later be paused and resumed to
		// make it reload.
		ActivityController<? extends Activity> infoC = controller(personalInfoIntent());
		Activity info = infoC.get();
		click(info, R.id.myRegionTextView);
		Activity mine = next();
		waitFor(() -> texts(mine).contains("幸福小区\n阳光花园"));
		assertTrue(texts(mine).contains("我的小区"));
		// itemClick adds the list's header count, so index 1 is the second region row.
		itemClick(mine, R.id.selectRegionListView, 1);
		click(mine, R.id.enterButton);
		waitToast("提交完成~");
		assertTrue(mine.isFinishing());
		assertEquals(2, server.db.find("users", "id", 1).getInt("regionId"));
		// Only the belongs row for region 2 keeps muren 1; the default flag moved rather than
		// being added.
		for (JSONObject b : server.db.where("belongs", "userid", 1))
			assertEquals(b.getInt("regionid") == 2 ? 1 : 0, b.getInt("muren"));
		// Pausing and resuming makes the info screen re-read its region text.
		infoC.pause().resume();
		assertEquals("阳光花园", text(info, R.id.myRegionTextView));

		click(info, R.id.logoutBtn);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> info.isFinishing());
		// The default passed is true, so these assertions pass only if false was actually written.
		assertFalse(SharedPreferencesHandler.getBoolean(info, "LonInState", true));
		assertFalse(SharedPreferencesHandler.getBoolean(info, "IsAutoLogin", true));
		// Simulates coming back to the tabs screen so it re-reads the login state.
		resume(tabs);
		waitFor(() -> tabs.findViewById(R.id.loginRegView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tabs.findViewById(R.id.countRelativeLayout).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.couponOrderView).getVisibility());
	}

	@Test
	public void deletingACommunityKeepsTheCheckedOneAndTheDeleteButtons() throws Exception {
		// 小红: 阳光花园 (default), 幸福小区 (where she registered: no delete button), 翠湖新村
		for (JSONObject b : server.db.where("belongs", "userid", 3))
			b.put("belongsstyle", b.getInt("regionid") == 1 ? 1 : 0);
		// After the loop above marks region 1 as the registration region (belongsstyle 1), a third
		// region is added with style 0.
		server.db.insert("belongs", new JSONObject().put("userid", 3).put("regionid", 3).put("muren", 0).put("belongsstyle", 0));
		loggedInMeTab("13800000003");
		click(tabs, R.id.countRelativeLayout);
		click(next(), R.id.myRegionTextView);
		Activity mine = next();
		waitFor(() -> texts(mine).contains("阳光花园\n幸福小区\n翠湖新村"));
		// The third row is checked before the first row is deleted. The later checks then show
		// that the tick follows its region, not its position.
		itemClick(mine, R.id.selectRegionListView, 2);
		ListView rows = (ListView) mine.findViewById(R.id.selectRegionListView);
		rows.getChildAt(0).findViewById(R.id.delRegionImageView).performClick();
		waitFor(() -> rows.getChildCount() == 2);
		assertTrue(texts(mine).contains("幸福小区\n翠湖新村"));
		// After the delete, row 0 is the registration region with no delete button; row 1 keeps
		// its delete button and its tick.
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.delRegionImageView).getVisibility());
		assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.checkBoxItem)).isChecked());
		assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.checkBoxItem)).isChecked());
		click(mine, R.id.enterButton);
		waitToast("提交完成~");
		assertEquals(3, server.db.find("users", "id", 3).getInt("regionId"));
	}

	@Test
	public void myStoresTheServerCannotGiveAreReportedNotShownEmpty() throws Exception {
		// With this action removed the server cannot answer the store list, and the app must
		// report an error toast.
		server.acts.remove("getmystroelist");
		loggedInMeTab("13800000002");
		waitToast("下载我的商店列表错误");
	}

	@Test
	public void meTabShowsMyStoresWithUnreadCountsAndVerifiesACoupon() throws Exception {
		loggedInMeTab("13800000002");
		// Store 1's name is followed by its two unread counts, both 1.
		waitFor(() -> texts(tabs).contains("老王快餐\n1\n1"));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.storeHeadLayout).getVisibility());
		itemClick(tabs, R.id.myStoresListView, 0);
		Intent store = AppStart.nextStarted();
		assertEquals("1", store.getStringExtra("storeId"));
		assertEquals("老王快餐", store.getStringExtra("storeName"));

		click(tabs, R.id.setupStoreBtn);
		View menu = popup();
		assertTrue(texts(menu), texts(menu).contains("我要开店\n验证优惠券"));
		// view_item1 is the popup's second entry, the coupon check.
		menu.findViewById(R.id.view_item1).performClick();
		Activity verify = next();
		type(verify, R.id.couponNumEditText, "00100001");
		click(verify, R.id.couponNumBtn);
		waitFor(() -> "券验证正确".equals(dialogMessage()));
		assertEquals(1, server.db.find("userCoupons", "number", "00100001").getInt("used"));
		// Checking the same number a second time is refused because the coupon is now marked used.
		click(verify, R.id.couponNumBtn);
		waitFor(() -> "当前优惠券已经使用".equals(dialogMessage()));
	}

	@Test
	public void meTabOpensMyCouponsOrdersFavouritesAndOpenAStore() throws Exception {
		// Marks user 1's order unread for the user so the orders badge shows 1.
		server.db.find("orders", "userid", 1).put("userUnread", 1);
		loggedInMeTab("13800000001");
		waitFor(() -> tabs.findViewById(R.id.openStoreView).getVisibility() == View.VISIBLE);
		assertEquals("1", text(tabs, R.id.unreadOrderTextView));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.unreadOrderTextView).getVisibility());
		click(tabs, R.id.couponView);
		Activity coupons = next();
		waitFor(() -> texts(coupons).contains("满30减5"));
		click(tabs, R.id.myOrderView);
		Activity orders = next();
		waitFor(() -> texts(orders).contains("两份盒饭，送到3栋201"));
		click(tabs, R.id.stowView);
		Activity stow = next();
		waitFor(() -> texts(stow).contains("老王快餐"));
		click(tabs, R.id.openStoreView);
		View menu = popup();
		assertTrue(texts(menu), texts(menu).contains("新开身边小店\n导入已有微店"));
		// view_item0 is the first entry, which starts the open-store flow.
		menu.findViewById(R.id.view_item0).performClick();
		assertEquals(SetupStore2Activity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
	}

	@Test
	public void meTabOtherEntriesWhenLoggedOut() throws Exception {
		// Logged out, the header shows the login entry and hides the account and coupon/order
		// parts.
		meTab();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.loginRegView).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.couponOrderView).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.countRelativeLayout).getVisibility());
		// The other-list entries are checked in order from position 0 to 5.
		itemClick(tabs, R.id.otherLV, 0);
		assertEquals(CaptureActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
		itemClick(tabs, R.id.otherLV, 1);
		waitFor(() -> dialogMessage().contains(server.db.settings.getString("appUpdateLog")));
		itemClick(tabs, R.id.otherLV, 2);
		Activity feedback = next();
		type(feedback, R.id.feedBackContentEditText, "希望增加夜间模式");
		type(feedback, R.id.feedBackEMailEditText, "a@b.cn");
		click(feedback, R.id.feedbackBtn);
		waitToast("反馈成功");
		JSONObject f = server.db.rows("feedbacks").get(0);
		assertEquals("希望增加夜间模式", f.getString("feedbackcontent"));
		assertEquals("a@b.cn", f.getString("feedbackmail"));
		// Feedback sent while logged out stores an empty user id.
		assertEquals("", f.getString("userid"));
		itemClick(tabs, R.id.otherLV, 3);
		Intent share = AppStart.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// A chooser wraps the real send intent in EXTRA_INTENT, whose text is the app's share
		// string.
		assertEquals(tabs.getString(R.string.App_Share), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		itemClick(tabs, R.id.otherLV, 4);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(tabs.getString(R.string.app_name) + " v"));
		itemClick(tabs, R.id.otherLV, 5);
		assertEquals(ShowTwodimensionActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
	}

	@Test
	public void theAvatarPopupUndimsAndACameraPhotoSurvivesAScreenMadeAnew() throws Exception {
		loggedInMeTab("13800000001");
		ActivityController<? extends Activity> infoC = controller(personalInfoIntent());
		click(infoC.get(), R.id.modifyLogoLayout);
		// Opening the popup dims the window's alpha to 0.3, compared within 0.01.
		assertEquals(0.3f, infoC.get().getWindow().getAttributes().alpha, 0.01f);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss(); // the back key, or a touch outside it
		assertEquals(1f, infoC.get().getWindow().getAttributes().alpha, 0.01f);

		// a photo taken while the system made the screen anew
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers a content provider under MediaStore.AUTHORITY so the camera path can insert
		// into the media store.
		Robolectric.setupContentProvider(AccountJobsTest.MediaStore0.class, MediaStore.AUTHORITY);
		click(infoC.get(), R.id.modifyLogoLayout);
		popup().findViewById(R.id.popup_camera).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, AppStart.nextStarted().getAction());
		// The app saved the camera's target path in preferences; the photo is written there as a
		// camera would write it.
		File shot = photo(new File(prefs("the_img_from_camera_path")));
		// recreate builds a new activity instance, so the path has to survive through preferences,
		// not fields.
		infoC.recreate();
		Activity info = infoC.get();
		// Request code 0 with no data, as the camera returns when it has written to a given path.
		shadowOf(info).callOnActivityResult(0, Activity.RESULT_OK, null);
		Intent crop = AppStart.nextStarted();
		assertEquals(shot.getPath(), crop.getStringExtra("BitmapPath"));
		Activity clip = AppStart.launch(crop);
		click(clip, R.id.clipBtn);
		shadowOf(info).receiveResult(crop, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		click(info, R.id.modifyBtn);
		waitToast("个人信息修改成功");
		String head = server.db.find("users", "id", 1).getString("head");
		assertTrue(head, head.startsWith(server.url() + "files/"));
	}

	/** The header of the me tab opens the personal info screen. */
	private Intent personalInfoIntent() throws Exception {
		// The header tap starts the info screen; the intent is returned without launching it.
		click(tabs, R.id.countRelativeLayout);
		return AppStart.nextStarted();
	}
}

/*
 * Drives the coupon screens end to end against the server replacement that AppTest starts fresh
 * for each test. Each test starts the app, either logged in through startAs or anonymously through
 * AppStart.startApp, then clicks views and follows each started activity with AppStart.nextStarted
 * and AppStart.launch. Since screens load data on other threads, every check first polls with
 * waitFor until a label, toast or dialog appears, and then asserts on the shown texts and on the
 * server's rows in server.db. Some tests edit server.db rows directly between steps to make the
 * server answer differently from what the screen last showed. CameraManager.frame is static, so a
 * test that sets it clears it again before it ends.
 */
package cn.selnelin;

import static cn.selnelin.StoreKeeperJobsTest.click;
import static cn.selnelin.StoreKeeperJobsTest.myStore;
import static cn.selnelin.StoreKeeperJobsTest.startAs;
import static cn.selnelin.StoreKeeperJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import cn.selnelin.TwoDimensionCodeScan.camera.CameraManager;
import cn.selnelin.applife.R;
import cn.selnelin.mygod.CouponInfoActivity;
import cn.selnelin.mygod.DistributeCouponActivity;
import cn.selnelin.mygod.LoginActivity;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: coupons: claim, my coupons and their QR codes; a keeper publishes, stops and verifies them (by number or by scanning). */
public class CouponJobsTest extends AppTest {

	/** Opens the home page's coupon with this title. */
	private static Activity homeCoupon(Activity tabs, String title) throws Exception {
		// Each row is built through the adapter with a null convertView, so rows that are not on
		// screen can still be read by their texts.
		AbsListView list = (AbsListView) tabs.findViewById(R.id.couponsListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(title)) {
				click(list, i);
				// The click only records the intent to start the detail screen, so it has to be
				// waited for and then built here.
				return AppStart.launch(AppStart.nextStarted());
			}
		throw new AssertionError(title + " not on the home page");
	}

	private static AlertDialog dialog() throws Exception {
		// ProgressDialog extends AlertDialog, so it is excluded; otherwise a loading spinner could
		// be returned in place of the dialog the test wants.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() throws Exception {
		AlertDialog d = dialog();
		// The message is read before the dialog is closed, and String.valueOf turns a missing
		// message into "null" rather than failing.
		String m = String.valueOf(shadowOf(d).getMessage());
		// After this dialog is dismissed it is no longer showing, so the next dialog() call waits
		// for a newer one.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return m;
	}

	/** Picks the store in the scanner's store choice; the answer's message. */
	private static String verifyAt(AlertDialog which, String store) throws Exception {
		// The store is found by its label among the choice items, so the click does not depend on
		// the order of the keeper's stores.
		shadowOf(which).clickOnItem(Arrays.asList(shadowOf(which).getItems()).indexOf(store));
		// Waits until the server's answer dialog has replaced the store choice, then message()
		// reads and closes that answer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != which);
		return message();
	}

	private static String decode(Bitmap b) throws Exception {
		// getPixels fills one ARGB int per pixel, row by row, with a stride of the bitmap's width;
		// a 200 by 200 code gives 40000 ints.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	@Test
	public void shopperClaimsACouponAndTheKeeperScansItsQrCode() throws Exception {
		Activity coupon = homeCoupon(startAs(this, "13800000001"), "会员9折");
		Button claim = (Button) coupon.findViewById(R.id.couponOperationBtn);
		// The label is set only once the coupon details have loaded, so clicking earlier would
		// test the loading state.
		waitFor(() -> claim.getText().toString().equals("领取"));
		claim.performClick();
		waitFor(() -> claim.getText().toString().equals("已领取"));
		// On the server, the claim must have created a userCoupons row for coupon id 2 that
		// belongs to user 1.
		JSONObject mine = server.db.find("userCoupons", "couponsId", 2);
		assertEquals(1, mine.getInt("userid"));
		coupon.findViewById(R.id.jumpTextView).performClick();
		Activity myCoupons = AppStart.launch(AppStart.nextStarted());
		ListView list = ((PullToRefreshListView) myCoupons.findViewById(R.id.mycouponListView)).getRefreshableView();
		// The count of 4 is two coupons plus the list's header and footer, so position 1 is the
		// first coupon.
		waitFor(() -> list.getAdapter().getCount() == 2 + 2); // with the pull-to-refresh header and footer
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("会员9折\n"));
		click(list, 1);
		Activity qr = AppStart.launch(AppStart.nextStarted());
		waitFor(() -> texts(qr).contains(mine.getString("number")));
		assertTrue(texts(qr), texts(qr).contains("幸福超市\n可使用\n"));
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.couponCodeImageView)).getDrawable()).getBitmap();
		// The code must carry the claimed row's number with the "APPLIFE:" prefix.
		assertEquals("APPLIFE:" + mine.getString("number"), decode(code));

		// 小红 keeps three stores: her scanner asks which one takes the coupon
		Activity tabs = startAs(this, "13800000003");
		StoreKeeperJobsTest.meTab(tabs, 3);
		click((AbsListView) tabs.findViewById(R.id.otherLV), 0);
		// The scanner is given the decoded code's bitmap through the static CameraManager.frame.
		CameraManager.frame = code;
		AppStart.launch(AppStart.nextStarted());
		AlertDialog which = dialog();
		assertEquals("选择验证的店铺", String.valueOf(shadowOf(which).getTitle()));
		assertEquals("券验证正确", verifyAt(which, "幸福超市"));
		// mine is not fetched again, so this passes only if find returned the server's own row,
		// which the verification then updated.
		assertEquals(1, mine.getInt("used"));
		// 再验证: the same code again is refused
		assertEquals("当前优惠券已经使用", verifyAt(dialog(), "幸福超市"));
		// Clears the static frame so that later tests do not scan this code.
		CameraManager.frame = null;
	}

	@Test
	public void aClaimNeedsALoginAndFailsWhenNoneAreLeft() throws Exception {
		Activity tabs = AppStart.startApp();
		Activity coupon = homeCoupon(tabs, "会员9折");
		Button claim = (Button) coupon.findViewById(R.id.couponOperationBtn);
		waitFor(() -> claim.getText().toString().equals("领取"));
		claim.performClick();
		assertEquals("请先进行登录", toast());
		assertEquals(LoginActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());

		// Writes the login state straight into the preferences, so the second claim goes ahead
		// without using the login screen.
		SharedPreferencesHandler.putBoolean(tabs, "LonInState", true);
		SharedPreferencesHandler.putString(tabs, "UserID", "1");
		Activity again = homeCoupon(tabs, "会员9折");
		Button last = (Button) again.findViewById(R.id.couponOperationBtn);
		waitFor(() -> last.getText().toString().equals("领取"));
		// meanwhile 小红 takes the only one
		server.db.find("coupons", "id", 2).put("number", 1);
		server.db.insert("userCoupons", new JSONObject().put("couponsId", 2).put("userid", 3).put("number", "00200009").put("used", 0));
		last.performClick();
		waitFor(() -> toast().equals("领取失败"));
		assertEquals("领取", last.getText().toString());
		// Still one row for coupon 2, so the failed claim added nothing.
		assertEquals(1, server.db.where("userCoupons", "couponsId", 2).size());
	}

	@Test
	public void keeperPublishesACouponAndStopsIt() throws Exception {
		Activity store = myStore(startAs(this, "13800000002"));
		((RadioGroup) store.findViewById(R.id.storeHouseRadiogroup1)).check(R.id.couponRadioButton1);
		waitFor(() -> texts(store).contains("满30减5"));
		store.findViewById(R.id.imageButton2).performClick();
		// Built through a kept controller rather than launch, because takePhoto needs the
		// controller to hand a result back to this screen.
		ActivityController<DistributeCouponActivity> c = Robolectric.buildActivity(DistributeCouponActivity.class, AppStart.nextStarted()).setup();
		DistributeCouponActivity publish = c.get();
		((EditText) publish.findViewById(R.id.couponTitleEditText)).setText("周末8折");
		publish.findViewById(R.id.distributeBtn).performClick();
		assertEquals("请完善优惠券信息", toast());
		publish.findViewById(R.id.selectCouponImage).performClick();
		StoreKeeperJobsTest.takePhoto(c);

		// the expiry: a past day is refused, next year's is taken
		publish.findViewById(R.id.couponDateEditText).performClick();
		AlertDialog wheel = dialog();
		((NumberPicker) wheel.findViewById(R.id.year)).setValue(Calendar.getInstance().get(Calendar.YEAR) - 1);
		wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> toast().equals("您选择的时间穿越到过去了...,请重新选择"));
		publish.findViewById(R.id.couponDateEditText).performClick();
		AlertDialog wheel2 = dialog();
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((NumberPicker) wheel2.findViewById(R.id.year)).setValue(year);
		((NumberPicker) wheel2.findViewById(R.id.month)).setValue(6);
		((NumberPicker) wheel2.findViewById(R.id.day)).setValue(30);
		wheel2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The field shows zero-padded month and day, for example Y年06月30日 for year Y, while the
		// server stores Y-06-30.
		waitFor(() -> ((EditText) publish.findViewById(R.id.couponDateEditText)).getText().toString().equals(year + "年06月30日"));
		((EditText) publish.findViewById(R.id.couponCountEditText)).setText("30");
		((EditText) publish.findViewById(R.id.couponDescEditText)).setText("周六周日可用");
		publish.findViewById(R.id.distributeBtn).performClick();
		waitFor(() -> publish.isFinishing());
		assertEquals("优惠券发布成功", toast());
		JSONObject row = server.db.find("coupons", "title", "周末8折");
		assertEquals(year + "-06-30", row.getString("due"));
		assertEquals(30, row.getInt("number"));
		// The photo must have been uploaded, so the row holds a server file path.
		assertTrue(row.getString("image").contains("/files/"));

		AbsListView list = (AbsListView) store.findViewById(R.id.couponFragmentListView);
		// The new coupon must be listed first among the store's three.
		waitFor(() -> list.getAdapter().getCount() == 3 && texts(list.getAdapter().getView(0, null, list)).startsWith("周末8折"));
		// Scrolling far past the end asks for the next page, and the answer is the last-page
		// notice.
		store.findViewById(R.id.storehouseScrollView).scrollTo(0, 100000); // to the bottom: no next page
		waitFor(() -> texts(store).contains("最后一页了"));
		click(list, 0);
		Intent detail = AppStart.nextStarted();
		assertEquals(CouponInfoActivity.class.getName(), detail.getComponent().getClassName());
		// The store's list opens the detail with opener 0.
		assertEquals(0, detail.getIntExtra("opener", -1));
		Activity info = AppStart.launch(detail);
		Button stop = (Button) info.findViewById(R.id.couponOperationBtn);
		waitFor(() -> texts(info).contains("周六周日可用"));
		assertTrue(texts(info), texts(info).contains("进行中\n"));
		stop.performClick();
		waitFor(() -> stop.getText().toString().equals("已下架"));
		assertEquals(1, row.getInt("stopped"));
		waitFor(() -> texts(list.getAdapter().getView(0, null, list)).contains("已结束"));
	}

	@Test
	public void keeperVerifyingByHandIsToldWhatIsWrong() throws Exception {
		Activity tabs = startAs(this, "13800000002");
		StoreKeeperJobsTest.meTab(tabs, 1);
		tabs.findViewById(R.id.setupStoreBtn).performClick();
		// The store button opens a popup menu, and its first item opens the screen for entering a
		// number by hand.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.view_item1).performClick();
		Activity input = AppStart.launch(AppStart.nextStarted());
		EditText number = (EditText) input.findViewById(R.id.couponNumEditText);
		input.findViewById(R.id.couponNumBtn).performClick();
		assertEquals("请输入优惠券券号", toast());
		// 小明 holds 幸福超市's 00200009 too; 老王 has stopped 满30减5 (小明's 00100001)
		server.db.insert("userCoupons", new JSONObject().put("couponsId", 2).put("userid", 1).put("number", "00200009").put("used", 0));
		server.db.find("coupons", "id", 1).put("stopped", 1);
		// Each pair is an entered number and the server's expected message; 12345678 matches no
		// row.
		String[][] answers = { { "12345678", "当前优惠号码错误" }, { "00200009", "此优惠券不属于当前店铺" }, { "00100001", "当前优惠活动已结束" } };
		for (String[] a : answers) {
			number.setText(a[0]);
			input.findViewById(R.id.couponNumBtn).performClick();
			// The number is passed as the assertion's message, so a failure names the case.
			assertEquals(a[0], a[1], message());
		}
		// None of the refusals may mark the stopped coupon's row as used.
		assertEquals(0, server.db.find("userCoupons", "number", "00100001").getInt("used"));
	}

	@Test
	public void aCouponPhotoIsKeptWhenThePublishScreenWasRebuiltMeanwhile() throws Exception {
		Activity store = myStore(startAs(this, "13800000002"));
		((RadioGroup) store.findViewById(R.id.storeHouseRadiogroup1)).check(R.id.couponRadioButton1);
		waitFor(() -> texts(store).contains("满30减5"));
		store.findViewById(R.id.imageButton2).performClick();
		ActivityController<DistributeCouponActivity> c = Robolectric.buildActivity(DistributeCouponActivity.class, AppStart.nextStarted()).setup();
		// the photo menu, closed by a touch outside it, no longer dims the screen
		c.get().findViewById(R.id.selectCouponImage).performClick();
		StoreKeeperJobsTest.touchOutside();
		// Once the menu is closed by a touch outside it, the window's alpha must be back at 1.
		assertEquals(1f, c.get().getWindow().getAttributes().alpha, 0);

		// while the camera is open the phone rebuilds the screen
		c.get().findViewById(R.id.selectCouponImage).performClick();
		StoreKeeperJobsTest.camera();
		// recreate destroys the activity and builds a new one, so the result below reaches the new
		// instance with request code 1 and no data.
		c.recreate();
		shadowOf(c.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		ImageView photo = (ImageView) c.get().findViewById(R.id.selectCouponImage);
		// The rebuilt screen must show the camera's picture, checked here by its width.
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aCouponThatCannotBeLoadedSaysSo() throws Exception {
		Activity tabs = AppStart.startApp();
		// The coupon is removed before its detail is opened, so the detail's fetch finds nothing.
		server.db.delete("coupons", "id", 2); // taken away meanwhile
		homeCoupon(tabs, "会员9折");
		waitFor(() -> toast().equals("无法加载优惠券详细信息"));
		// The loading spinner was a ProgressDialog, and it must be closed after the failure.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}

/*
 * Robolectric tests walk the app from its launcher entry to the main tabs, checking which screen
 * opens next, what the home and shopping tabs show, and how a saved login is handled. Each test
 * starts the app through AppStart, reads the intent of the next started activity to follow the
 * screen flow, and inspects views found by id. Expected home content comes from the test server's
 * JSON interface and database, not from constants, so it follows whatever data the server holds.
 * Tab switches and loads finish asynchronously, so several steps poll with waitFor before
 * asserting.
 */
package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabWidget;

import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.GuideViewActivity;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.applife.WelcomeActivity;
import cn.selnelin.mygod.HomePageFragment;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start: launcher, first-run guide, main tabs, and the home tab with the region's data from the server. */
public class StartTest extends AppTest {

	/**
	 * Asks the package manager which class the app's launch intent opens, so the manifest's
	 * launcher entry is checked rather than assumed.
	 */
	private static String launcherClass() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
	}

	@Test
	public void guideShowsOnTheFirstRunOnly() throws Exception {
		assertEquals(WelcomeActivity.class.getName(), launcherClass());
		Application app = RuntimeEnvironment.getApplication();

		AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Intent next = AppStart.nextStarted();
		assertEquals(GuideViewActivity.class.getName(), next.getComponent().getClassName());
		Activity guide = AppStart.launch(next);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guideViewPager);
		// More than one page is needed for the enter button to start hidden and appear only on the
		// last page.
		assertTrue(pager.getAdapter().getCount() > 1);
		View enter = guide.findViewById(R.id.guideEnterButton);
		assertEquals(View.GONE, enter.getVisibility());
		// The last index is count - 1; with 3 pages that is item 2, and only there does the enter
		// button become visible.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		assertEquals(TabHostActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
		// The guide activity must be finishing once it has handed off to the tabs.
		assertTrue(guide.isFinishing());

		// second run: straight to the main screen
		AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The same launch intent now reaches the tabs directly; only the earlier pass through the
		// guide changed the outcome.
		assertEquals(TabHostActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
	}

	@Test
	public void homeTabShowsTheRegionsDataFromTheServer() throws Exception {
		Activity tabs = AppStart.startApp();
		// Region 1 is the expected stored region, and the URL and database lookup below use the
		// same id.
		assertEquals(1, SharedPreferencesHandler.getInt(tabs, "NowRegionID", -1));

		TabWidget widget = TabHostActivity.mTabHost.getTabWidget();
		assertEquals(4, widget.getChildCount());
		// Each tab's label is expected to be followed by a newline, e.g. "首页\n" for the first tab.
		assertEquals("首页\n", texts(widget.getChildAt(0)));
		assertEquals("贴吧\n", texts(widget.getChildAt(1)));
		assertEquals("购物\n", texts(widget.getChildAt(2)));
		assertEquals("我的\n", texts(widget.getChildAt(3)));
		assertEquals(0, TabHostActivity.mTabHost.getCurrentTab());

		// Fetches the home payload for region 1 straight from the test server, so the expected
		// strings come from the same data the server serves.
		InputStream in = new URL(server.url() + "haoapp/index.php/Interface/port?act=shouyezong&Regionid=1").openStream();
		JSONObject home = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		// shown doubles as the assertion message, so a failure prints all text on screen.
		String shown = texts(tabs);
		assertTrue(shown, shown.contains(server.db.find("regions", "id", 1).getString("regionName")));
		assertTrue(shown, shown.contains(home.getJSONArray("headlines").getJSONObject(0).getString("linescontent")));
		// A price must appear with the ￥ prefix; a shop_price of 12 is expected as ￥12.
		assertTrue(shown, shown.contains("￥" + home.getJSONArray("shoplist").getJSONObject(0).getString("shop_price")));
	}

	@Test
	public void homeListHeaderOpensTheShoppingTabsList() throws Exception {
		Activity tabs = AppStart.startApp();
		// the shopping tab once (it loads its labels), back home, then the coupons header
		TabHostActivity.mTabHost.setCurrentTab(2);
		waitFor(() -> tabs.findViewById(R.id.storeRadioButton) != null
				&& ((RadioButton) tabs.findViewById(R.id.storeRadioButton)).isChecked());
		TabHostActivity.mTabHost.setCurrentTab(0);
		waitFor(() -> tabs.findViewById(R.id.couponsHeaderTextView) != null);
		tabs.findViewById(R.id.couponsHeaderTextView).performClick();
		// Waiting until the static header-click flag reads false again marks the end of the
		// click's handling before the tab and radio button are checked.
		waitFor(() -> !HomePageFragment.isClickListViewHeader);
		assertEquals(2, TabHostActivity.mTabHost.getCurrentTab());
		assertTrue(((RadioButton) tabs.findViewById(R.id.couponRadioButton)).isChecked());
	}

	@Test
	public void homeListHeaderOpensTheShoppingTabsListOnItsFirstOpening() throws Exception {
		Activity tabs = AppStart.startApp();
		// the shopping tab not opened since the start: it loads its labels first
		waitFor(() -> tabs.findViewById(R.id.couponsHeaderTextView) != null);
		tabs.findViewById(R.id.couponsHeaderTextView).performClick();
		// Here the wait is for the coupon list to hold at least one row, which follows the labels
		// having loaded.
		waitFor(() -> tabs.findViewById(R.id.couponFragmentListView) != null
				&& ((ListView) tabs.findViewById(R.id.couponFragmentListView)).getAdapter().getCount() > 0);
		assertEquals(2, TabHostActivity.mTabHost.getCurrentTab());
		assertTrue(((RadioButton) tabs.findViewById(R.id.couponRadioButton)).isChecked());
		// The header-click flag must also be cleared on this first-opening path.
		assertFalse(HomePageFragment.isClickListViewHeader);
	}

	@Test
	public void aLoggedInUserIsLoggedInAgainAndGetsTheUnreadFlags() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", true);
		SharedPreferencesHandler.putString(app, "LogInCount", "13800000001");
		SharedPreferencesHandler.putString(app, "LogInPW", "123456");
		// The stored user id is read from the server database, so it matches the row for the saved
		// phone number.
		SharedPreferencesHandler.putString(app, "UserID", server.db.find("users", "phone", "13800000001").getString("id"));
		// Emptying the session id makes the wait below prove a new login ran during start-up.
		MainApplication.sessionID = "";
		AppStart.startApp();
		waitFor(() -> MainApplication.sessionID.length() > 0);
		// The zcount key in the unread-flag map shows the unread request completed after that
		// login.
		waitFor(() -> ((MainApplication) app).GetUnreadFlagHashMap().containsKey("zcount"));
	}

	@Test
	public void withoutAutoLoginTheUserMustLogInAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", false);
		AppStart.startApp();
		// The default true means a missing key would also fail; start-up without auto-login must
		// write false.
		assertFalse(SharedPreferencesHandler.getBoolean(app, "LonInState", true));
	}
}

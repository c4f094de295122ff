/*
 * Robolectric tests for the part of the app reached from the me tab's app grid: the first-visit
 * about and zone dialogs, grid items of each type (yellow-pages category, phone number, sub-grid,
 * gallery, software download or launch), yellow pages paging and search, feedback, the in-app
 * browser and the screens it opens. Most tests open the grid with apps, accept the dialogs with
 * agree, tap items by name and follow each started intent with next or AppStart.nextStarted. Tests
 * edit server.db before opening a screen to set up a case, and hold lets one delay a server action
 * until it releases it.
 */
package cn.selnelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.selnelin.applife.FeedBack;
import cn.selnelin.applife.FoShanInfoGridActivity;
import cn.selnelin.applife.GalleryActivity;
import cn.selnelin.applife.ImageMixTextActivity;
import cn.selnelin.applife.InfoDetailActivity;
import cn.selnelin.applife.MainActivity;
import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.NearRegionActivity;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.applife.ViewContentWebviewActivity;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.CallFragment;
import cn.selnelin.mygod.SingleStoreMapActivity;
import cn.selnelin.mygod.WebviewActivity;
import cn.selnelin.store.ProvinceSelectActivity;
import cn.selnelin.store.SetupStore2Activity;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.zone.RWTree;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The AppLife part (fsr/hytxl.php): app grid, its items by type, yellow pages, feedback, in-app browser, the screens joined there. */
public class AppLifeJobsTest extends AppTest {

	/** The phone has an SD card: the part keeps its data under AppLife/ there. */
	@Before
	public void sdCard() {
		// Runs before each test, so every path built by FileOperation.getSDFolderPath is on a
		// mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The app grid (applife MainActivity) from the "我的" tab's "应用" row. */
	private static Activity apps(Activity tabs) throws Exception {
		// Tab index 3; its list appears only once the tab's content has been built, hence the
		// wait.
		TabHostActivity.mTabHost.setCurrentTab(3);
		waitFor(() -> tabs.findViewById(R.id.otherLV) != null);
		ListView other = (ListView) tabs.findViewById(R.id.otherLV);
		// Row 6 of that list opens the grid; the started intent is then launched as the returned
		// activity.
		tap(other, 6);
		return next();
	}

	/** The first visit's about dialog: 同意, then in the zone dialog unchecks the given zones and confirms. */
	private static void agree(int... uncheck) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// Accepting the about dialog opens the zone dialog, whose list is used next.
		press(DialogInterface.BUTTON_POSITIVE);
		ListView zones = dialog().getListView();
		for (int z : uncheck)
			zones.performItemClick(zones.getChildAt(z), z, z);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static AlertDialog dialog() {
		// Whatever dialog was shown last, cast for its buttons and list.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** What the latest dialog shows. */
	private static String dlg() {
		return texts(dialog().getWindow().getDecorView());
	}

	private static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		// As in tasksDone, the always-true wait lets the main thread run what the click queued.
		waitFor(() -> true);
	}

	/** Taps the app named name in the zone grids. */
	private static void tap(Activity a, String name) {
		ListView rows = (ListView) a.findViewById(R.id.listview);
		// Only the rows the list has laid out as children are searched, each holding a zone's grid
		// whose items are maps with a name key.
		for (int r = 0; r < rows.getChildCount(); r++) {
			GridView g = (GridView) rows.getChildAt(r).findViewById(R.id.MYGRIDVIEW);
			for (int i = 0; i < g.getAdapter().getCount(); i++)
				if (name.equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("name"))) {
					tap(g, i);
					return;
				}
		}
		// Reached when no grid has an item with that name.
		throw new AssertionError(name + " not shown");
	}

	private static void tap(AdapterView<?> v, int i) {
		// The item view comes from the adapter, so a position need not be laid out on screen to be
		// tapped.
		v.performItemClick(v.getAdapter().getView(i, null, v), i, v.getAdapter().getItemId(i));
	}

	/** Chooses the options-menu item titled title (the action bar's menu, as the activity builds it). */
	private static void menu(Activity a, String title) throws Exception {
		RoboMenu m = new RoboMenu(a);
		// Feature id 0 is the options panel, so the activity fills the RoboMenu as it would its
		// action bar menu.
		a.onCreatePanelMenu(0, m);
		for (int i = 0; i < m.size(); i++)
			if (title.equals(m.getItem(i).getTitle().toString())) {
				a.onMenuItemSelected(0, m.getItem(i));
				// Runs what the selected item posted before the test goes on.
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError(title + " not in the menu");
	}

	/** Waits until the activity's loading is over (its action-bar progress is hidden). */
	private static void loaded(Activity a) throws Exception {
		// The framework's own progress_circular view, looked up by name because its id belongs to
		// the android package.
		View progress = a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("progress_circular", "id", "android"));
		waitFor(() -> progress.getVisibility() != View.VISIBLE);
	}

	private static Activity next() throws Exception {
		// Launches the most recent started intent as a real activity.
		return AppStart.launch(AppStart.nextStarted());
	}

	private static String cls(Intent i) {
		return i.getComponent().getClassName();
	}

	private static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static File sd(String folder, String name) {
		return new File(FileOperation.getSDFolderPath(folder) + name);
	}

	/** A user's scroll that stops at the end of the list. */
	private static void scrollToEnd(ListView l) throws Exception {
		// Selecting the last row moves the list to its end; the wait lets it lay out.
		l.setSelection(l.getCount() - 1);
		waitFor(() -> true);
		// The list's scroll listener is read by reflection and told the scroll went idle (state
		// 0), as when a user's scroll stops.
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(l, "mOnScrollListener").onScrollStateChanged(l, 0);
	}

	/**
	 * The about text comes from the server settings; unchecking zone 1 hides 休闲娱乐, and the menu
	 * reaches share, feedback, update check, about and zone settings.
	 */
	@Test
	public void appGridShowsTheChosenZonesAndItsMenu() throws Exception {
		Activity a = apps(AppStart.startApp());
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		String about = server.db.settings.getString("appAbout");
		assertTrue(dlg().contains(about));
		press(DialogInterface.BUTTON_POSITIVE);
		// The dialog's title comes first, then its two zones, then its buttons.
		assertEquals("情景设置\n生活助手\n休闲娱乐\n取消\n确定\n", dlg());
		ListView zones = dialog().getListView();
		zones.performItemClick(zones.getChildAt(1), 1, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		String shown = texts(a);
		assertTrue(shown, shown.startsWith("生活助手\n生活黄页\n便民服务\n物业电话\n"));
		assertFalse(shown, shown.contains("休闲娱乐"));
		// One character per zone, 1 for shown and 0 for hidden: zone 0 kept and zone 1 unchecked
		// give "10".
		assertEquals("10", SharedPreferencesHandler.getString(a, "LastTimeZones", ""));

		menu(a, "分享");
		// Sharing starts a chooser, so the share intent is read from its EXTRA_INTENT.
		Intent share = AppStart.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(server.db.settings.getString("appShareSms"), share.getStringExtra(Intent.EXTRA_TEXT));
		menu(a, "反馈");
		assertEquals(FeedBack.class.getName(), cls(AppStart.nextStarted()));
		menu(a, "检查更新");
		// The update check answers in a dialog carrying the server's appUpdateLog.
		waitFor(() -> dlg().contains(server.db.settings.getString("appUpdateLog")));
		menu(a, "关于");
		assertTrue(dlg().contains(about));
		menu(a, "情景设置");
		assertEquals("情景设置\n生活助手\n休闲娱乐\n取消\n确定\n", dlg());
		assertTrue(dialog().getListView().isItemChecked(0));
		assertFalse(dialog().getListView().isItemChecked(1));
	}

	/**
	 * The grid is kept on the card between visits and reloaded from the server only when
	 * appHomeSerial changes: a renamed zone shows only after the serial is raised.
	 */
	@Test
	public void anUnchangedSerialKeepsTheSavedTree() throws Exception {
		Activity tabs = AppStart.startApp();
		apps(tabs);
		agree(1);
		JSONObject zone = server.db.find("appHome", "id", 1);
		zone.put("zonename", "生活帮手");
		// Same serial, so the saved tree still shows the old zone name.
		Activity again = apps(tabs);
		loaded(again);
		assertTrue(texts(again), texts(again).startsWith("生活助手\n生活黄页\n"));

		// Raising the serial makes the next visit fetch the grid again; the zone unchecked earlier
		// stays hidden.
		server.db.settings.put("appHomeSerial", server.db.settings.getInt("appHomeSerial") + 1);
		Activity b = apps(tabs);
		waitFor(() -> texts(b).startsWith("生活帮手\n生活黄页\n"));
		assertFalse(texts(b), texts(b).contains("休闲娱乐"));
	}

	/**
	 * Each item type opens its own target: a category opens the yellow pages with targetID, a
	 * phone item calls, a sub-grid lists its entries, and a gallery caches its pictures.
	 */
	@Test
	public void gridItemsOpenTheirScreens() throws Exception {
		Activity a = apps(AppStart.startApp());
		agree();
		tap(a, "生活黄页");
		Intent i = AppStart.nextStarted();
		assertEquals(MainActivity.class.getName(), cls(i));
		// The category item passes its id as the string "1".
		assertEquals("1", i.getStringExtra("targetID"));

		tap(a, "物业电话");
		i = AppStart.nextStarted();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:" + server.db.find("appHome", "id", 13).getString("url"), i.getDataString());

		tap(a, "便民服务");
		Activity sub = next();
		assertEquals(FoShanInfoGridActivity.class, sub.getClass());
		waitFor(() -> texts(sub).equals("便民服务\n老王快餐\n维修热线\n"));
		tap((GridView) sub.findViewById(R.id.gridview), 0);
		Activity web = next();
		assertEquals(ViewContentWebviewActivity.class, web.getClass());
		assertEquals(server.db.find("appHome", "id", 21).getString("url"), shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl());

		tap(a, "社区风光");
		Activity gallery = next();
		assertEquals(GalleryActivity.class, gallery.getClass());
		assertEquals(2, ((AdapterView<?>) gallery.findViewById(R.id.gallery)).getCount());
		String pic = server.db.find("appHome", "id", 14).getJSONArray("piclist").getString(0);
		ImageView big = (ImageView) gallery.findViewById(R.id.imageswitcher);
		// Gallery pictures are cached under AppLife/img/ with the MD5 of their URL as the file
		// name.
		waitFor(() -> sd("AppLife/img/", MD5.getMD5Str(pic)).exists() && big.getDrawable() != null);
	}

	/**
	 * Software items carry a URL and, after #, a package name; the test covers not installed
	 * (download and install), a URL that is not an APK (its page), and installed (launched).
	 */
	@Test
	public void softItemsAreDownloadedOrOpened() throws Exception {
		JSONObject site = new JSONObject().put("zone", 2).put("name", "工具箱官网").put("icon", server.url() + "img/site.png").put("type", "soft")
				.put("url", server.url() + "haoapp/index.php/Interface/port?act=getStorezhu&storeid=1#cn.example.site");
		server.db.insert("appHome", site);
		Activity a = apps(AppStart.startApp());
		agree();
		// not installed: asked, downloaded, handed to the installer
		tap(a, "身边工具箱");
		assertTrue(dlg().contains("您还没安装身边工具箱,是否下载安装?"));
		press(DialogInterface.BUTTON_POSITIVE);
		// The downloaded file is handed over with the APK MIME type.
		Intent install = AppStart.nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		InputStream in = new URL(server.url() + "files/AppLife.apk").openStream();
		// The file given to the installer must hold exactly the bytes the server serves.
		assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		in.close();

		// not an apk: its page
		tap(a, "工具箱官网");
		Intent page = AppStart.nextStarted();
		assertEquals(ViewContentWebviewActivity.class.getName(), cls(page));
		// The page opens at the URL with its # fragment removed.
		assertEquals(site.getString("url").split("#")[0], page.getStringExtra("url"));

		// installed: opened
		PackageInfo toolbox = new PackageInfo();
		toolbox.packageName = "cn.example.toolbox";
		toolbox.applicationInfo = new ApplicationInfo();
		toolbox.applicationInfo.packageName = toolbox.packageName;
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.installPackage(toolbox);
		ComponentName main = new ComponentName(toolbox.packageName, "cn.example.toolbox.Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		tap(a, "身边工具箱");
		// Once installed, tapping the item starts that launcher activity instead of offering a
		// download.
		assertEquals(main, AppStart.nextStarted().getComponent());
	}

	/**
	 * A 404 download on a device with no mobile network must end in a toast, with no crash on the
	 * download thread, no dialog left open and no installer started.
	 */
	@Test
	public void aFailedDownloadOnAPhoneWithoutMobileDataIsReportedAndNotInstalled() throws Exception {
		// the apk is gone from the server (its answer: 404, no length)
		server.db.find("appHome", "id", 15).put("url", server.url() + "files/gone.apk#cn.example.toolbox");
		Activity a = apps(AppStart.startApp());
		agree();
		// a tablet with Wi-Fi only: no mobile network at all
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		tap(a, "身边工具箱");
		assertTrue(dlg().contains("您还没安装身边工具箱,是否下载安装?"));
		// an exception that ends a background thread closes the app on the phone
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Exceptions that end any thread are collected here instead of failing silently.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		press(DialogInterface.BUTTON_POSITIVE);
		toast("下载失败");
		// Up to one second is given for a late crash to appear; the handler is cleared afterwards.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> !crashes.isEmpty() || System.currentTimeMillis() > end);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("[]", crashes.toString());
		// The progress dialog has been closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(a.getApplication()).getNextStartedActivity());
	}

	/** The yellow pages of the app grid's "生活黄页" (category 1). */
	private Activity yellowPages() throws Exception {
		// Opens the grid, accepts the dialogs with all zones, and taps 生活黄页.
		Activity a = apps(AppStart.startApp());
		agree();
		tap(a, "生活黄页");
		return next();
	}

	/**
	 * Browses a category, opens an entry's detail with its call and map actions, and searches by
	 * keyword.
	 */
	@Test
	public void yellowPagesBrowseSearchAndDetail() throws Exception {
		Activity yp = yellowPages();
		assertTrue(texts(yp), texts(yp).startsWith("餐饮美食\n中餐\n快餐小吃\n"));
		ListView entries = (ListView) yp.findViewById(R.id.lvDetail);
		tap((ListView) yp.findViewById(R.id.lvTitle), 0);
		waitFor(() -> entries.getCount() == 2);
		assertTrue(texts(yp), texts(yp).contains("粤香楼酒家\n0757-83331234\n幸福小区家常菜馆\n0757-88882345\n"));

		tap(entries, 0);
		Activity detail = next();
		assertEquals(InfoDetailActivity.class, detail.getClass());
		assertTrue(texts(detail), texts(detail).startsWith("粤香楼酒家\n地址：禅城区祖庙路12号\n电话：0757-83331234\n查看地图位置\n"));
		detail.findViewById(R.id.infoPhoneTextView).performClick();
		assertEquals("tel:0757-83331234", AppStart.nextStarted().getDataString());
		detail.findViewById(R.id.infoMapTextView).performClick();
		Intent map = AppStart.nextStarted();
		assertEquals(SingleStoreMapActivity.class.getName(), cls(map));
		// The map screen gets the entry's coordinates as double extras.
		assertEquals(23.0312, map.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(113.1098, map.getDoubleExtra("lon", 0), 1e-9);

		// The keyword search replaces the entries with one match.
		search(yp, "医院");
		waitFor(() -> entries.getCount() == 1);
		assertTrue(texts(yp), texts(yp).contains("佛山市第一人民医院\n0757-83833633\n"));
	}

	/** Opens the action bar's search, types text and searches. */
	private static void search(Activity yp, String text) throws Exception {
		// expand always returns false, so it is called only to tap the search icon, and the wait
		// goes on until edtKeyword exists.
		waitFor(() -> yp.getWindow().getDecorView().findViewById(R.id.edtKeyword) != null || expand(yp));
		EditText keyword = (EditText) yp.getWindow().getDecorView().findViewById(R.id.edtKeyword);
		keyword.requestFocus();
		// The shadow is told of the focus as well, so the activity's current focus is the keyword
		// field.
		shadowOf(yp).setCurrentFocus(keyword);
		keyword.setText(text);
		yp.getWindow().getDecorView().findViewById(R.id.imgSearch).performClick();
	}

	/** Taps the action bar's search icon (once the bar has its menu); false until then. */
	private static boolean expand(Activity a) {
		// Gives the main looper 100 ms, so the action bar can add its menu before the search icon
		// is sought.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, "搜索", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (found.isEmpty())
			return false;
		found.get(0).performClick();
		// Also false after the tap, so the caller's wait checks for the field once more.
		return false;
	}

	/** The yellow pages on the fast-food category, with n more entries (快餐1..n), its first page shown. */
	private Activity fastFood(int n) throws Exception {
		// Each copy of entry 3 is renamed and has its id removed, so the server assigns a new one.
		for (int i = 1; i <= n; i++) {
			JSONObject copy = new JSONObject(server.db.find("yellowPages", "id", 3).toString()).put("name", "快餐" + i);
			// Without the id the copy is a new row rather than a clash with entry 3.
			copy.remove("id");
			server.db.insert("yellowPages", copy);
		}
		Activity yp = yellowPages();
		ListView entries = (ListView) yp.findViewById(R.id.lvDetail);
		tap((ListView) yp.findViewById(R.id.lvTitle), 1);
		// Category 1 is fast food; pages hold 10 entries, so only the first page is shown.
		waitFor(() -> entries.getCount() == 10);
		return yp;
	}

	/**
	 * With fastFood(11) the category holds 12 entries: 10 on the first page and 2 on the second; a
	 * further scroll and a search with no match both report no content, and home returns to the
	 * top categories.
	 */
	@Test
	public void yellowPagesPageOnToTheEndAndWalkBackUp() throws Exception {
		Activity yp = fastFood(11);
		ListView entries = (ListView) yp.findViewById(R.id.lvDetail);
		// The second page's two entries arrive, 10 + 2 = 12.
		scrollToEnd(entries);
		waitFor(() -> entries.getCount() == 12);
		// No third page exists, so the count stays 12 after the toast.
		scrollToEnd(entries);
		toast("没有相关内容");
		assertEquals(12, entries.getCount());

		search(yp, "没有这家店");
		toast("没有相关内容");

		// The home button returns the category list to the top level.
		yp.findViewById(R.id.imgHome).performClick();
		waitFor(() -> texts(yp.findViewById(R.id.lvTitle)).equals("餐饮美食\n生活服务\n医疗卫生\n"));
	}

	/** The feedback form from the app grid's menu. */
	private ActivityController<FeedBack> feedback() throws Exception {
		Activity a = apps(AppStart.startApp());
		agree();
		menu(a, "反馈");
		// Built from the intent the menu started, with a controller kept so a test can run it down
		// to destroy.
		return Robolectric.buildActivity(FeedBack.class, AppStart.nextStarted()).setup();
	}

	private static void send(Activity fb, String phone, String name, String text) {
		((EditText) fb.findViewById(R.id.edtContact)).setText(phone);
		((EditText) fb.findViewById(R.id.edtName)).setText(name);
		((EditText) fb.findViewById(R.id.edtFeedBack)).setText(text);
		// Fills contact, name and text, then presses send.
		fb.findViewById(R.id.btnFeedBack).performClick();
	}

	/**
	 * A sent feedback is stored on the server with its phone, name and text, and the read button
	 * opens a web page.
	 */
	@Test
	public void feedbackIsSent() throws Exception {
		Activity fb = feedback().get();
		send(fb, "13800000001", "小明", "希望增加停车场电话");
		waitFor(() -> texts(fb).contains("反馈成功，感谢您的宝贵意见"));
		// The first and only feedback row.
		JSONObject sent = server.db.rows("appFeedback").get(0);
		assertEquals("13800000001 小明 希望增加停车场电话",
				sent.getString("phone") + " " + sent.getString("name") + " " + sent.getString("content"));
		// The read button opens the web content screen.
		fb.findViewById(R.id.btnRead).performClick();
		assertEquals(ViewContentWebviewActivity.class.getName(), cls(AppStart.nextStarted()));
	}

	/**
	 * A blank text asks for content, an unreachable server shows the load error and stores
	 * nothing, and a new form fills in the name and phone given before.
	 */
	@Test
	public void feedbackNeedsATextAndAReplyAndRemembersTheSender() throws Exception {
		ActivityController<FeedBack> screen = feedback();
		Activity fb = screen.get();
		send(fb, "13800000001", "小明", "   ");
		assertTrue(dlg().contains("请填写具体反馈意见"));

		// Port 1 on the loopback refuses the connection, so the send fails.
		InternetHandler.SERVER_URL = "http://127.0.0.1:1/";
		send(fb, "13800000001", "小明", "网络不通时");
		waitFor(() -> texts(fb).contains("数据加载失败，请检查网络是否连接和是否填写反馈内容"));
		assertEquals(0, server.db.rows("appFeedback").size());

		// The screen is destroyed before a fresh one is built, which must read the saved sender.
		screen.pause().stop().destroy();
		Activity again = Robolectric.buildActivity(FeedBack.class).setup().get();
		assertTrue(texts(again), texts(again).contains("小明\n13800000001\n"));
	}

	/**
	 * A post opened from the second tab shows its title and page, shares its text with the URL,
	 * opens a tapped picture and saves it to the card, and the back button finishes it.
	 */
	@Test
	public void inAppBrowserSharesAndSavesItsPictures() throws Exception {
		AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(1);
		// Waits for the static fragment array and its first fragment's view, since the tab builds
		// them on its own schedule.
		waitFor(() -> CallFragment.fragmentArray != null && CallFragment.fragmentArray.length > 0 && CallFragment.fragmentArray[0] != null
				&& CallFragment.fragmentArray[0].getView() != null);
		GridView posts = (GridView) ((PullToRefreshGridView) CallFragment.fragmentArray[0].getView()
				.findViewById(R.id.invitationGV)).getRefreshableView();
		waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() > 0);
		tap(posts, 0);
		Activity web = next();
		assertEquals(WebviewActivity.class, web.getClass());
		assertEquals("推广\n", texts(web));
		WebView page = (WebView) web.findViewById(R.id.wvContent);
		String url = server.url() + "img/promo1.png";
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		web.findViewById(R.id.imageButton2).performClick();
		Intent share = AppStart.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("邻里生活@老王便利店新开张，全场九折", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("老王便利店新开张，全场九折 " + url, share.getStringExtra(Intent.EXTRA_TEXT));

		// a tap on a picture of the page (the page's injected script prompts with its src)
		shadowOf(page).getWebChromeClient().onJsPrompt(page, url, "imagelistner:openImage", url, new JsPromptResult(r -> {
		}));
		// The prompt above, with message imagelistner:openImage and the image URL, stands for a
		// tap on a picture in the page; its result receiver ignores confirm and cancel.
		Activity pictures = next();
		assertEquals(MessageImagesViewPagerActivity.class, pictures.getClass());
		View save = pictures.findViewById(R.id.saveImageView);
		waitFor(() -> save.getVisibility() == View.VISIBLE);
		save.performClick();
		// The toast names the card folder AppLife/save/.
		assertEquals("保存成功，保存在" + Environment.getExternalStorageDirectory() + "/" + "/AppLife/save/", ShadowToast.getTextOfLatestToast());
		assertTrue(sd("AppLife/save/", MD5.getMD5Str(url) + ".png").exists());

		// The left title button finishes the browser.
		web.findViewById(R.id.imageButton1).performClick();
		assertTrue(web.isFinishing());
	}

	/**
	 * A logged-in store owner opens their own store's page and edits it; the area is picked
	 * province, city and district in the picker and shown joined on the edit screen.
	 */
	@Test
	public void anOwnWeidianIsEditedFromTheBrowserWithItsArea() throws Exception {
		// 小红 (user 3), logged in, owns the weidian 小红的微店
		Application app = RuntimeEnvironment.getApplication();
		// Login state is written before the app starts, so it starts logged in as user 3.
		SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		SharedPreferencesHandler.putString(app, "LogInCount", "13800000003");
		SharedPreferencesHandler.putString(app, "LogInPW", "123456");
		SharedPreferencesHandler.putString(app, "UserID", "3");
		Activity tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(3);
		// Waits until the store list holds its three rows.
		waitFor(() -> tabs.findViewById(R.id.myStoresListView) != null && ((ListView) tabs.findViewById(R.id.myStoresListView)).getCount() == 3);
		tap((ListView) tabs.findViewById(R.id.myStoresListView), 1);
		Activity web = next();
		assertEquals("小红的微店\n", texts(web));
		assertEquals(server.db.find("stores", "id", 4).getString("url"), shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl());
		web.findViewById(R.id.imageButton2).performClick();
		Activity edit = next();
		assertEquals(SetupStore2Activity.class, edit.getClass());
		// The store id reaches the edit screen as the string "4".
		assertEquals("4", edit.getIntent().getStringExtra("storeId"));

		edit.findViewById(R.id.storeAreaTextView).performClick();
		// The area picker is started for a result, so it is read from the started-for-result
		// record.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(ProvinceSelectActivity.class.getName(), cls(pick));
		Activity area = AppStart.launch(pick);
		ListView list = (ListView) area.findViewById(R.id.listview);
		// After each tap the same list shows the next level, so the scan breaks and looks for the
		// next name in the new rows.
		for (String name : new String[] { "广东省", "佛山市", "禅城区" })
			for (int i = 0; i < list.getCount(); i++)
				if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
					tap(list, i);
					break;
				}
		assertTrue(area.isFinishing());
		// The picker's result intent is handed back to the edit screen under the original request.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(area).getResultIntent());
		assertEquals("广东省佛山市禅城区", ((TextView) edit.findViewById(R.id.storeAreaTextView)).getText().toString());
	}

	/**
	 * A list row reused for another news item must not show the first item's late logo, and its
	 * praise count and selected mark must follow whichever item it is drawn for.
	 */
	@Test
	public void newsRowsReusedKeepTheirOwnLogoPraiseCountAndMark() throws Exception {
		// 幸福超市 (whose news is 新到进口水果) has no logo
		server.db.find("stores", "id", 2).put("logo", "");
		// A logged-in user is needed to praise.
		SharedPreferencesHandler.putBoolean(RuntimeEnvironment.getApplication(), "LonInState", true);
		SharedPreferencesHandler.putString(RuntimeEnvironment.getApplication(), "UserID", "1");
		Activity a = apps(AppStart.startApp());
		agree();
		tap(a, "商家资讯");
		Activity news = next();
		waitFor(() -> texts(news).contains("今日特价：招牌盒饭只要12元！") && texts(news).contains("新到进口水果"));
		ListView list = (ListView) news.findViewById(android.R.id.list);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The adapter's order is not fixed, so the 今日特价 item's position is found first, 0 or 1.
		int wang = ((Map<?, ?>) rows.getItem(0)).get("newContent").toString().startsWith("今日特价") ? 0 : 1;
		// the list scrolls: 老王快餐's row is reused for 幸福超市's news while 老王快餐's logo is still loading
		View row = rows.getView(wang, null, list);
		// The row built for that item is reused at once for the other, whose store has no logo.
		rows.getView(1 - wang, row, list);
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		// After one second the reused row still has no image, so the first item's logo did not
		// land on it.
		assertEquals(null, ((ImageView) row.findViewById(R.id.storeKeeperImageView)).getDrawable());

		// 新到进口水果 (no praise yet) praised, then the row drawn again for it and for the other news
		row.findViewById(R.id.praiseLayout).performClick();
		waitFor(() -> server.db.find("news", "id", 2).getJSONArray("likers").length() == 1 && texts(row.findViewById(R.id.praiseTV)).equals("1\n"));
		// Drawn again for the praised item, the row keeps count 1 and stays selected.
		rows.getView(1 - wang, row, list);
		assertEquals("1\n", texts(row.findViewById(R.id.praiseTV)));
		assertTrue(row.findViewById(R.id.praiseLayout).isSelected());
		rows.getView(wang, row, list);
		// Drawn for the other item, the mark is cleared.
		assertFalse(row.findViewById(R.id.praiseLayout).isSelected());
	}

	/**
	 * Opens the store news list, the dynamic news list from the menu, and nearby regions, where a
	 * tap switches the current region.
	 */
	@Test
	public void nearRegionsNewsAndTheNewsListOpenFromTheGrid() throws Exception {
		Activity a = apps(AppStart.startApp());
		agree();
		tap(a, "商家资讯");
		Activity news = next();
		assertEquals(ImageMixTextActivity.class, news.getClass());
		waitFor(() -> texts(news).contains("今日特价：招牌盒饭只要12元！"));

		menu(a, "动态资讯");
		Activity ads = next();
		assertEquals("幸福小区春季义诊活动\n", texts(ads.findViewById(R.id.lvContent)));
		tap((ListView) ads.findViewById(R.id.lvContent), 0);
		assertEquals(server.db.find("appAds", "id", 1).getString("url"), AppStart.nextStarted().getStringExtra("url"));

		tap(a, "附近小区");
		Activity near = next();
		assertEquals(NearRegionActivity.class, near.getClass());
		ListView regions = (ListView) near.findViewById(R.id.listview);
		// Nearby regions list every server region but one.
		waitFor(() -> regions.getCount() == server.db.rows("regions").size() - 1);
		String region = ((Map<?, ?>) regions.getAdapter().getItem(0)).get("regionName").toString();
		tap(regions, 0);
		toast("已切换到" + region);
		// The tapped region's id is saved as NowRegionID.
		assertEquals(server.db.find("regions", "regionName", region).getInt("id"), SharedPreferencesHandler.getInt(a, "NowRegionID", -1));
	}

	/** Waits until the AsyncTasks started so far have ended and the main thread has run their results. */
	private static void tasksDone() throws Exception {
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch opens only after
		// every task queued before it; tasks on other executors are not awaited.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
		// The always-true wait lets the main thread run the onPostExecute steps those tasks
		// posted.
		waitFor(() -> true);
	}

	/**
	 * Leaving the grid while its data is still on the way must still save the zones that arrive,
	 * for the next visit.
	 */
	@Test
	public void leavingTheAppGridWhileItLoadsKeepsWhatCame() throws Exception {
		Activity tabs = AppStart.startApp();
		// the grid's data is held at the server until the user has gone back
		CountDownLatch[] held = hold(server.fsrActs, "getHome1");
		TabHostActivity.mTabHost.setCurrentTab(3);
		waitFor(() -> tabs.findViewById(R.id.otherLV) != null);
		tap((ListView) tabs.findViewById(R.id.otherLV), 6);
		ActivityController<MainActivity> grid = Robolectric.buildActivity(MainActivity.class, AppStart.nextStarted()).setup();
		assertTrue(held[0].await(10, TimeUnit.SECONDS));
		// The grid is destroyed before the server answers.
		grid.pause().stop().destroy();
		held[1].countDown();
		// The answer then arrives after the screen is gone, and its zones are written to the card
		// anyway.
		tasksDone();
		// its two zones, kept for the next visit
		assertEquals(2, RWTree.ReadTree("Tree0").size());
	}

	/**
	 * A category item whose tid is not found among the kept categories opens the yellow pages at
	 * the top level.
	 */
	@Test
	public void aYellowPagesItemOfACategoryNotKeptHereOpensTheTopLevel() throws Exception {
		server.db.insert("appHome", new JSONObject().put("zone", 1).put("name", "新黄页").put("icon", server.url() + "img/app_hy.png")
				.put("type", "tid").put("tid", "999").put("upid", "0"));
		Activity a = apps(AppStart.startApp());
		agree();
		tap(a, "新黄页");
		Activity yp = next();
		// The three top-level categories are shown.
		assertEquals("餐饮美食\n生活服务\n医疗卫生\n", texts(yp.findViewById(R.id.lvTitle)));
	}

	/**
	 * With fastFood(20) there are 21 entries; a touch, fling and idle sequence ending at the
	 * bottom must load exactly one more page, giving 20, not 21.
	 */
	@Test
	public void yellowPagesLoadOnePageForAScrollThatEndsAtTheBottom() throws Exception {
		ListView entries = (ListView) fastFood(20).findViewById(R.id.lvDetail);
		// a fling to the end: touch, fling, then rest at the bottom
		entries.setSelection(entries.getCount() - 1);
		waitFor(() -> true);
		// The listener is read by reflection and fed the three states in the order a fling
		// produces them.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(entries, "mOnScrollListener");
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_FLING,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE })
			scroll.onScrollStateChanged(entries, state);
		tasksDone();
		// Two pages of 10; the last entry would need a further scroll.
		assertEquals(20, entries.getCount());
	}

	/**
	 * A load error hides the web view and shows the error picture in its place.
	 */
	@Test
	public void aPageThatFailsToLoadShowsTheErrorPicture() throws Exception {
		String url = server.url() + "img/promo1.png";
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", url).putExtra("title", "推广");
		Activity web = Robolectric.buildActivity(WebviewActivity.class, open).setup().get();
		WebView page = (WebView) web.findViewById(R.id.wvContent);
		// A refused connection is reported through the web view client, as a failed load would be.
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
		assertEquals(View.GONE, page.getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(R.id.imgErro).getVisibility());
	}
}

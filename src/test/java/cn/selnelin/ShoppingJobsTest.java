/*
 * Tests the shopping tab, store search, the market page with its maps, and a store's home page as
 * a shopper. It also tests races where a new pick or tap crosses a server answer that is still
 * pending. Most waits use until, which advances the main looper's clock while holding server.db's
 * lock. Tests hold that same lock in a synchronized block to hold answers back while they pick,
 * type or tap twice. Entries in server.acts are replaced to make the server answer empty or fail,
 * and network loss is simulated through the ConnectivityManager shadow.
 */
package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.mygod.CommentActivity;
import cn.selnelin.mygod.LoginActivity;
import cn.selnelin.mygod.MarketActivity;
import cn.selnelin.mygod.MarketSearchActivity;
import cn.selnelin.mygod.MyStowStoreListActivity;
import cn.selnelin.mygod.PlacedOrderActivity;
import cn.selnelin.mygod.RepeatOrderActivity;
import cn.selnelin.mygod.SingleStoreMapActivity;
import cn.selnelin.mygod.StoreHouseActivity;
import cn.selnelin.mygod.StoresMapActivity;
import cn.selnelin.server.StubServer;
import cn.selnelin.utils.RWFile;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.ObservableScrollView;

import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 10, jobs 1-4: the shopping tab, store search, the market page and maps, a store's home as a shopper. */
public class ShoppingJobsTest extends AppTest {

	/**
	 * Like waitFor, but the clock runs as on a device (frames are drawn, so spinners report their first choice),
	 * and the server answers only between two runs of the main looper: on a device a frame takes less than a
	 * request, while here laying out a screen may take longer than the server replacement's answer.
	 */
	private void until(Callable<Boolean> cond) throws Exception {
		// Gives up after 10 seconds of real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			synchronized (server.db) {
				// Advances the looper's clock 20 ms, running due tasks and drawing frames while
				// the lock is held; the lock is released before cond runs.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// A real pause lets background threads deliver answers between rounds.
			Thread.sleep(20);
		}
	}

	private static boolean shows(Activity a, String text) {
		return texts(a).contains(text);
	}

	/** The shopper 小明 (user 1), logged in as a former run left him. */
	private void logIn() {
		// The same preferences a remembered login leaves, with the fixed values of user 1.
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", true);
		SharedPreferencesHandler.putString(app, "LogInCount", "13800000001");
		SharedPreferencesHandler.putString(app, "LogInPW", "123456");
		SharedPreferencesHandler.putString(app, "UserID", "1");
	}

	/** The main screen on the shopping tab, once its store list shows. */
	private Activity shoppingTab() throws Exception {
		Activity tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(2);
		// The store list's first result marks the tab as loaded.
		until(() -> shows(tabs, "老王快餐"));
		return tabs;
	}

	/** Opens the next screen the app started, checking which it is. */
	private static Activity follow(Class<?> screen) throws Exception {
		Intent next = AppStart.nextStarted();
		// Fails at once if the app started a different screen than expected.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return AppStart.launch(next);
	}

	private static Intent nextStarted() {
		// Takes and removes the next started intent without launching it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void tap(MapView map, String title) {
		for (MapView.Marker m : map.getMarkers())
			if (m.title.equals(title)) {
				// Converts the marker's coordinates to view pixels, and an up event there counts
				// as a tap on that marker.
				float[] p = map.pixelOf(m.lon, m.lat);
				map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
			}
	}

	@Test
	public void shoppingTabListsTheRegionsStoresCouponsAndNews() throws Exception {
		Activity tabs = shoppingTab();
		String shown = texts(tabs);
		// The current region's stores show, and a store of another region does not.
		assertTrue(shown, shown.contains("幸福超市") && shown.contains("小红的微店") && shown.contains("王师傅家电维修"));
		assertFalse(shown, shown.contains("阳光火锅"));

		// a phone entry dials and counts the call
		((ViewGroup) tabs.findViewById(R.id.msgListView)).getChildAt(2).performClick();
		// The third row's phone entry starts a call to that store.
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000003", call.getDataString());
		// The call is also counted on the server, bringing store 3's counter to 8.
		until(() -> server.db.find("stores", "id", 3).optInt("callnumber") == 8);

		// a category
		((Spinner) tabs.findViewById(R.id.sortSpinner0)).setSelection(1);
		// A category filter drops store 2's row while store 1's stays.
		until(() -> !shows(tabs, "幸福超市") && shows(tabs, "老王快餐"));

		tabs.findViewById(R.id.couponRadioButton).performClick();
		until(() -> shows(tabs, "满30减5") && shows(tabs, "会员9折"));
		assertFalse(shows(tabs, "火锅8折"));
		// 生活服务 has no coupon: the message, and none of the rows before
		((Spinner) tabs.findViewById(R.id.sortSpinner0)).setSelection(3);
		// The empty-result message replaces the rows; no coupon row from before stays behind.
		until(() -> shows(tabs, "未筛选到相关条件的店铺优惠券") && !shows(tabs, "满30减5"));

		tabs.findViewById(R.id.msgRadioButton).performClick();
		until(() -> shows(tabs, "新到进口水果，欢迎选购") && shows(tabs, "今日特价：招牌盒饭只要12元！"));
		assertFalse(shows(tabs, "阳光火锅周末不打烊"));
	}

	@Test
	public void storeListEndsAtItsLastPageAndSaysWhenNothingMatches() throws Exception {
		Activity tabs = shoppingTab();
		((ObservableScrollView) tabs.findViewById(R.id.shoppingFragmentScrollView)).scrollTo(0, 100000);
		// Scrolling to the bottom loads the remaining pages until the last-page marker.
		until(() -> shows(tabs, "最后一页了"));
		// Four store rows in all once every page is in.
		assertEquals(4, ((ViewGroup) tabs.findViewById(R.id.msgListView)).getChildCount());

		// 有优惠 while no coupon goes on here: no store matches
		for (JSONObject coupon : server.db.rows("coupons"))
			coupon.put("stopped", 1);
		((Spinner) tabs.findViewById(R.id.sortSpinner2)).setSelection(3);
		// With every coupon stopped, the filter at position 3 of the third spinner matches no
		// store.
		until(() -> shows(tabs, "未筛选到相关条件的店铺") && !shows(tabs, "老王快餐"));
	}

	@Test
	public void categoriesComeFromTheCacheWhileTheServersVersionIsTheSame() throws Exception {
		// a former run left the categories of version 1 in the cache
		InputStream in = new URL(server.url() + "haoapp/index.php/Interface/port?act=storemerchant").openStream();
		// Fills the cache with the server's category answer, as a former run would have.
		RWFile.WriteFile1("AppLife/data/", "storeLableJson", new String(in.readAllBytes(), "UTF-8"));
		in.close();
		SharedPreferencesHandler.putInt(RuntimeEnvironment.getApplication(), "StoreLableVersion", 1);
		// Renamed only after caching, so seeing the old name below proves the cache was used.
		server.db.find("storeCategories", "id", 1).put("name", "美食");

		Activity tabs = shoppingTab();
		Map<?, ?> first = (Map<?, ?>) ((Spinner) tabs.findViewById(R.id.sortSpinner0)).getAdapter().getItem(1);
		assertEquals("餐饮美食", first.get("parentLableName"));

		// a new version replaces the cache
		server.db.settings.put("storeLabelVersion", 2);
		((MainApplication) tabs.getApplication()).GetStoreParentLableList().clear();
		((MainApplication) tabs.getApplication()).GetStoreLableList().clear();
		((MainApplication) tabs.getApplication()).GetSortLableList().clear();
		// The app's in-memory lists were cleared, so the tab must load categories again; version 2
		// no longer matches the cached 1.
		Activity again = shoppingTab();
		first = (Map<?, ?>) ((Spinner) again.findViewById(R.id.sortSpinner0)).getAdapter().getItem(1);
		assertEquals("美食", first.get("parentLableName"));
		// The new version is remembered for the next start.
		assertEquals(2, SharedPreferencesHandler.getInt(again, "StoreLableVersion", -1));
	}

	@Test
	public void storeSearchFindsAStoreAsYouTypeAndOpensIt() throws Exception {
		Activity tabs = shoppingTab();
		tabs.findViewById(R.id.storeSearchImageView).performClick();
		Activity search = follow(MarketSearchActivity.class);
		((EditText) search.findViewById(R.id.searchEditText)).setText("超市");
		// Results follow the typed text without a submit.
		until(() -> shows(search, "幸福超市"));
		assertFalse(shows(search, "老王快餐"));

		ListView list = (ListView) search.findViewById(R.id.searchXListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity house = follow(StoreHouseActivity.class);
		until(() -> shows(house, "日用百货，生鲜水果"));

		// a word that matches nothing leaves no rows
		((EditText) search.findViewById(R.id.searchEditText)).setText("火星超市");
		// The search screen is still open behind the store page, and a word that matches nothing
		// removes the row.
		until(() -> !shows(search, "幸福超市"));
	}

	@Test
	public void marketPageShowsTheNewsBannerTheCategoryPagesAndTheMap() throws Exception {
		Activity tabs = AppStart.startApp();
		tabs.findViewById(R.id.marketEntryTextView).performClick();
		FragmentActivity market = (FragmentActivity) follow(MarketActivity.class);
		until(() -> shows(market, "今日特价：招牌盒饭只要12元！") && shows(market, "幸福超市"));

		// the banner opens its store, to a shopper (with the favourite button)
		((ViewGroup) market.findViewById(R.id.topVP)).getChildAt(0).performClick();
		Activity fromBanner = follow(StoreHouseActivity.class);
		until(() -> shows(fromBanner, "家常快餐，外卖送到楼下"));
		// The favourite button shows because the page was opened as a shopper.
		assertEquals(View.VISIBLE, fromBanner.findViewById(R.id.imageButton2).getVisibility());

		// the 购物娱乐 page lists only that kind of store, and opens one
		ViewPager pages = (ViewPager) market.findViewById(R.id.storeVP);
		pages.setCurrentItem(2);
		final GridView[] grid = new GridView[1];
		until(() -> {
			// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
			// finds page 2's fragment.
			Fragment page = market.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pages.getId() + ":2");
			// The page's fragment or view may not exist yet, so this yields null until it is
			// created.
			grid[0] = page == null || page.getView() == null ? null : ((PullToRefreshGridView) page.getView().findViewById(R.id.storeXLV)).getRefreshableView();
			return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0;
		});
		assertEquals(1, grid[0].getAdapter().getCount());
		grid[0].performItemClick(null, 0, 0);
		Intent store = nextStarted();
		assertEquals("2", store.getStringExtra("storeId"));
		// The category page opens store 2 with the identify extra set to 1.
		assertEquals(1, store.getIntExtra("StoreHouseIdentify", -1));

		// the map mode: the region's stores; a marker tells of its store, which opens
		market.findViewById(R.id.switchToMapTV).performClick();
		Activity map = follow(StoresMapActivity.class);
		MapView view = (MapView) map.findViewById(R.id.storesMapView);
		// All three of the region's stores get a marker.
		until(() -> view.getMarkers().size() == 3);
		tap(view, "老王快餐");
		// Tapping a marker fills the info panel with that store's description and phone.
		until(() -> shows(map, "家常快餐，外卖送到楼下") && shows(map, "电话：0757-88880001"));
		map.findViewById(R.id.storeInfoView).performClick();
		Intent open = nextStarted();
		assertEquals(StoreHouseActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("storeId"));
	}

	@Test
	public void aShopperSeesAStoresNewsGoodsAndCouponsCallsItAndFindsItOnTheMap() throws Exception {
		Activity tabs = shoppingTab();
		((ViewGroup) tabs.findViewById(R.id.msgListView)).getChildAt(0).performClick();
		Activity house = follow(StoreHouseActivity.class);
		until(() -> shows(house, "家常快餐，外卖送到楼下") && shows(house, "今日特价：招牌盒饭只要12元！"));
		// a visit counted
		assertEquals(13, server.db.find("stores", "id", 1).optInt("quantity"));
		assertEquals("13", ((TextView) house.findViewById(R.id.visitCountTextView)).getText().toString());

		house.findViewById(R.id.goodsRadioButton1).performClick();
		until(() -> shows(house, "牛肉面") && shows(house, "招牌盒饭"));
		// The goods list shows only store 1's goods.
		assertFalse(shows(house, "卤肉饭"));

		house.findViewById(R.id.couponRadioButton1).performClick();
		until(() -> shows(house, "满30减5"));

		house.findViewById(R.id.storePhoneLayout).performClick();
		assertEquals("tel:0757-88880001", nextStarted().getDataString());
		// Dialling from the store page raises its call counter to 4.
		until(() -> server.db.find("stores", "id", 1).optInt("callnumber") == 4);

		house.findViewById(R.id.storeAddrLayout).performClick();
		Activity place = follow(SingleStoreMapActivity.class);
		MapView map = (MapView) place.findViewById(R.id.singleStoreMapView);
		// A single marker placed at the store's coordinates, within 1e-9.
		assertEquals(1, map.getMarkers().size());
		assertEquals(113.1221, map.getMarkers().get(0).lon, 1e-9);
		assertEquals(23.0215, map.getMarkers().get(0).lat, 1e-9);

		// logged out, the favourite button asks to log in
		house.findViewById(R.id.imageButton2).performClick();
		// Logged out, favouriting toasts and starts the login screen.
		assertEquals("登录后方可进行店铺收藏操作", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aShopperUnfavouritesAndFavouritesAStoreFromHisFavourites() throws Exception {
		logIn();
		Activity tabs = AppStart.startApp();
		// Tab index 3 is the me tab, where the favourites entry sits.
		TabHostActivity.mTabHost.setCurrentTab(3);
		until(() -> tabs.findViewById(R.id.stowView) != null);
		tabs.findViewById(R.id.stowView).performClick();
		Activity stowed = follow(MyStowStoreListActivity.class);
		until(() -> shows(stowed, "老王快餐"));

		ListView list = ((PullToRefreshListView) stowed.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		// Position 1 skips the pull-to-refresh header row.
		list.performItemClick(null, 1, 0);
		Activity house = follow(StoreHouseActivity.class);
		until(() -> shows(house, "家常快餐，外卖送到楼下"));

		house.findViewById(R.id.imageButton2).performClick();
		// The store was a favourite, so the button removes it and the server row goes.
		until(() -> "已从‘我的收藏’中移除商家".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.db.where("favourites", "userid", 1).isEmpty());
		// The favourites screen still open behind updates without being reopened.
		until(() -> !shows(stowed, "老王快餐"));

		house.findViewById(R.id.imageButton2).performClick();
		until(() -> "收藏商家成功,可到‘我的收藏’中直接浏览".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.db.where("favourites", "userid", 1).get(0).optInt("storeId"));
		until(() -> shows(stowed, "老王快餐"));

		// removed meanwhile elsewhere: the server's failure code
		server.db.delete("favourites", "userid", 1);
		// The server has no row left to remove, and its failure answer is shown as the network
		// error toast.
		house.findViewById(R.id.imageButton2).performClick();
		until(() -> "操作失败,请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFavouritesRowReusedBeforeItsLogoCameDoesNotTakeThatLogo() throws Exception {
		// 小明's favourites: 老王快餐, and 幸福超市 which has no logo
		server.db.insert("favourites", new JSONObject().put("userid", 1).put("storeId", 2));
		// Store 2 gets no logo, so its row must end with no picture.
		server.db.find("stores", "id", 2).put("logo", "");
		logIn();
		Activity stowed = AppStart.launch(new Intent(RuntimeEnvironment.getApplication(), MyStowStoreListActivity.class));
		until(() -> shows(stowed, "老王快餐") && shows(stowed, "幸福超市"));
		ListView list = ((PullToRefreshListView) stowed.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		// the list scrolls: 老王快餐's row is reused for 幸福超市 while 老王快餐's logo is still loading
		ListAdapter stores = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Finds store 1's adapter index rather than assuming the order.
		int wang = "老王快餐".equals(((Map<?, ?>) stores.getItem(0)).get("storename")) ? 0 : 1;
		View row = stores.getView(wang, null, list);
		// Passing row as the convertView makes the adapter reuse store 1's row for store 2 while
		// store 1's logo may still be loading.
		stores.getView(1 - wang, row, list);
		long end = System.currentTimeMillis() + 1000;
		// A second of real time with the looper running, long enough for store 1's logo request to
		// finish.
		until(() -> System.currentTimeMillis() > end);
		// The late logo must not land on the reused row now showing store 2.
		assertEquals(null, ((ImageView) row.findViewById(R.id.storeLogoImageView)).getDrawable());
	}

	@Test
	public void theNewsTabCountsACommentAndAnOrderOnTheRowUsed() throws Exception {
		// A third news item for store 1, so the news list has a row above the one the test uses.
		server.db.insert("news", new JSONObject().put("storeId", 1).put("content", "明天店休一天").put("image", "")
				.put("addtime", "2024-05-08 08:00:00").put("quantity", 1).put("likers", new JSONArray()));
		// no store page opened since the start (StoreHouseActivity.instance is a static that outlives a test here)
		StoreHouseActivity.instance = null;
		logIn();
		Activity tabs = shoppingTab();
		tabs.findViewById(R.id.msgRadioButton).performClick();
		until(() -> shows(tabs, "明天店休一天"));
		ViewGroup rows = (ViewGroup) tabs.findViewById(R.id.msgListView);
		// The new item is row 0 and the older news follows, three rows in all.
		assertEquals(3, rows.getChildCount());
		assertTrue(texts(rows.getChildAt(1)).contains("新到进口水果"));

		rows.getChildAt(1).findViewById(R.id.commentLayout).performClick();
		Activity comments = follow(CommentActivity.class);
		((EditText) comments.findViewById(R.id.commentET)).setText("有榴莲吗？");
		comments.findViewById(R.id.commentBtn).performClick();
		// The comment count rises on row 1 only; row 0's counter stays at 0.
		until(() -> texts(rows.getChildAt(1).findViewById(R.id.commentTV)).equals("1\n"));
		assertEquals("0\n", texts(rows.getChildAt(0).findViewById(R.id.commentTV)));
		// imageButton2 closes the comment screen.
		comments.findViewById(R.id.imageButton2).performClick();
		assertTrue(comments.isFinishing());

		rows.getChildAt(1).findViewById(R.id.shopcartLayout).performClick();
		Activity place = follow(PlacedOrderActivity.class);
		((EditText) place.findViewById(R.id.orderDsecEditText)).setText("一箱芒果");
		place.findViewById(R.id.sendButton).performClick();
		// Likewise the order count rises on the row that was used.
		until(() -> texts(rows.getChildAt(1).findViewById(R.id.shopcartTV)).equals("1\n"));
		assertEquals("0\n", texts(rows.getChildAt(0).findViewById(R.id.shopcartTV)));
		// a second 订 opens the order's conversation
		rows.getChildAt(1).findViewById(R.id.shopcartLayout).performClick();
		follow(RepeatOrderActivity.class);
	}

	@Test
	public void newsWithNoVisitCountShowOnTheHomePageAndTheNewsTab() throws Exception {
		// A news item whose visit count is JSON null must still be listed.
		server.db.insert("news", new JSONObject().put("storeId", 1).put("content", "新菜上市").put("image", "")
				.put("addtime", "2024-05-08 09:00:00").put("quantity", JSONObject.NULL).put("likers", new JSONArray()));
		logIn();
		Activity tabs = AppStart.startApp();
		until(() -> shows(tabs, "新菜上市"));
		TabHostActivity.mTabHost.setCurrentTab(2);
		until(() -> shows(tabs, "老王快餐"));
		tabs.findViewById(R.id.msgRadioButton).performClick();
		// The item also shows under the shopping tab's news list.
		until(() -> texts(tabs.findViewById(R.id.msgListView)).contains("新菜上市"));
	}

	@Test
	public void aStorePagesNextPageAskedForOfflineLoadsOnTheNextScrollToTheBottom() throws Exception {
		Activity tabs = shoppingTab();
		((ViewGroup) tabs.findViewById(R.id.msgListView)).getChildAt(0).performClick();
		Activity house = follow(StoreHouseActivity.class);
		until(() -> shows(house, "今日特价：招牌盒饭只要12元！"));
		ObservableScrollView scroll = (ObservableScrollView) house.findViewById(R.id.storehouseScrollView);
		ConnectivityManager net = (ConnectivityManager) house.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after each offline attempt.
		NetworkInfo online = net.getActiveNetworkInfo();
		// Each entry pairs a tab button of the store page with a text that shows once that tab's
		// first page is in.
		Object[][] pages = { { R.id.msgRadioButton1, "今日特价" }, { R.id.goodsRadioButton1, "牛肉面" }, { R.id.couponRadioButton1, "满30减5" } };
		for (Object[] page : pages) {
			house.findViewById((Integer) page[0]).performClick();
			until(() -> shows(house, (String) page[1]));
			// to the bottom while offline: the next page can't load
			shadowOf(net).setActiveNetworkInfo(null);
			// Counts toasts so the next wait sees a new one, whatever its text.
			int toasts = ShadowToast.shownToastCount();
			scroll.scrollTo(0, 100000);
			until(() -> ShadowToast.shownToastCount() > toasts);
			// A failed load must not leave the loading text showing.
			assertFalse((String) page[1], house.findViewById(R.id.loadingTextView).getVisibility() == View.VISIBLE);
			// online again, the next time at the bottom it loads
			shadowOf(net).setActiveNetworkInfo(online);
			scroll.scrollTo(0, 0);
			// Leaving the bottom and coming back triggers the next-page load again.
			scroll.scrollTo(0, 100000);
			until(() -> shows(house, "最后一页了"));
			// Back to the top so the next tab starts from there.
			scroll.scrollTo(0, 0);
		}
	}

	/** Lets the app run a while: half a second of its clock and of real time. */
	private void aWhile() throws Exception {
		// Each round is one until pass (20 ms of looper clock) plus 20 ms of sleep, so 25 rounds
		// give about 500 ms of each.
		for (int i = 0; i < 25; i++) {
			until(() -> true);
			Thread.sleep(20);
		}
	}

	/** How many receivers listen for the action. */
	private static int listening(String action) {
		// Counts registered receivers whose filters match a bare intent with that action.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
	}

	@Test
	public void withoutCategoriesTheShoppingTabAsksOnceAndOpensNoList() throws Exception {
		// the server answers the categories with nothing
		final int[] asked = new int[1];
		// Answers the category request with an empty body and counts how often it is asked.
		server.acts.put("storemerchant", r -> {
			asked[0]++;
			return "";
		});
		Activity tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(2);
		until(() -> asked[0] > 0);
		aWhile();
		// Exactly one request in half a second: the empty answer is not retried.
		assertEquals(1, asked[0]);
		// its tabs wait for the categories
		tabs.findViewById(R.id.couponRadioButton).performClick();
		tabs.findViewById(R.id.msgRadioButton).performClick();
		aWhile();
		// Without categories, switching tabs puts no list into the container.
		assertEquals(0, ((ViewGroup) tabs.findViewById(R.id.shoppingfragmentContainer)).getChildCount());
	}

	/** Picks the first and then the second category while the first one's list is still on its way. */
	private void twoCategoriesAtOnce(Activity tabs, String formerRow, String secondsRow) throws Exception {
		Spinner kind = (Spinner) tabs.findViewById(R.id.sortSpinner0);
		// Holding the lock keeps the server from answering until both picks are made.
		synchronized (server.db) {// the server answers once both are picked
			kind.setSelection(1);
			// The loading text shows while the first category's answer is held back.
			until(() -> shows(tabs, "正在加载..."));
			// the rows shown before are gone (they are no longer there to be tapped)
			assertFalse(shows(tabs, formerRow));
			kind.setSelection(2);
			aWhile();
		}
		// Once released, both answers arrive, and only the second category's rows may remain.
		until(() -> shows(tabs, secondsRow));
		assertFalse(shows(tabs, formerRow));
	}

	@Test
	public void aCategoryPickedWhileTheListLoadsShowsOnlyItsOwn() throws Exception {
		Activity tabs = shoppingTab();
		// Store 1 is outside the second category, which shows store 2 along with another store.
		twoCategoriesAtOnce(tabs, "老王快餐", "幸福超市");
		assertTrue(shows(tabs, "小红的微店"));

		tabs.findViewById(R.id.couponRadioButton).performClick();
		until(() -> shows(tabs, "满30减5") && shows(tabs, "会员9折"));
		// The same race on the coupon tab, then on the news tab below.
		twoCategoriesAtOnce(tabs, "满30减5", "会员9折");

		tabs.findViewById(R.id.msgRadioButton).performClick();
		until(() -> shows(tabs, "新到进口水果，欢迎选购") && shows(tabs, "今日特价：招牌盒饭只要12元！"));
		twoCategoriesAtOnce(tabs, "今日特价：招牌盒饭只要12元！", "新到进口水果，欢迎选购");
	}

	/** Another region picked (the near-regions screen does so): while its list is on its way, the rows shown before are gone. */
	private void anotherRegion(Activity tabs, int region, String formerRow) throws Exception {
		synchronized (server.db) {
			// Sets the region and sends the broadcast, as the near-regions screen does.
			SharedPreferencesHandler.putInt(tabs, "NowRegionID", region);
			tabs.sendBroadcast(new Intent("SwitchRegion"));
			aWhile();
			// Still under the lock, so no answer for the new region has come; the old rows must
			// already be gone.
			assertFalse(shows(tabs, formerRow));
		}
	}

	@Test
	public void anotherRegionEmptiesTheCouponsAndNewsShownAtOnce() throws Exception {
		Activity tabs = shoppingTab();
		tabs.findViewById(R.id.couponRadioButton).performClick();
		until(() -> shows(tabs, "满30减5"));
		anotherRegion(tabs, 2, "满30减5");
		// Region 2's coupons appear once the answer is released.
		until(() -> shows(tabs, "火锅8折"));

		tabs.findViewById(R.id.msgRadioButton).performClick();
		until(() -> shows(tabs, "阳光火锅周末不打烊"));
		anotherRegion(tabs, 1, "阳光火锅周末不打烊");
		until(() -> shows(tabs, "新到进口水果，欢迎选购"));
	}

	@Test
	public void aPageThatFailsToLoadSaysSoAndTheNextScrollAsksAgain() throws Exception {
		Activity tabs = shoppingTab();
		ObservableScrollView scroll = (ObservableScrollView) tabs.findViewById(R.id.shoppingFragmentScrollView);
		// put returns the former action, which is kept to restore the store list after the
		// failure.
		StubServer.Act stores = server.acts.put("getstorelist", r -> "");
		scroll.scrollTo(0, 100000);
		until(() -> shows(tabs, "加载失败，请检查网络"));
		server.acts.put("getstorelist", stores);
		scroll.scrollTo(0, 0);
		// Leaving the bottom and coming back asks for the failed page again.
		scroll.scrollTo(0, 100000);
		until(() -> shows(tabs, "最后一页了"));

		// the news' first page
		server.acts.put("shounewslist", r -> "");
		// An empty answer on the news tab's first page shows the same failure text.
		tabs.findViewById(R.id.msgRadioButton).performClick();
		until(() -> shows(tabs, "加载失败，请检查网络"));

		// the coupons' first page, with no network
		shadowOf((ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network at all, the coupons' first page fails the same way.
		tabs.findViewById(R.id.couponRadioButton).performClick();
		until(() -> shows(tabs, "加载失败，请检查网络"));
	}

	@Test
	public void listsAndFavouritesLeftStopListeningAndListenAgainWhenBack() throws Exception {
		Activity tabs = shoppingTab();
		// Only the shown list listens for its load-more broadcast.
		assertEquals(1, listening("LoadMoreStoreForShoppingFragment"));
		tabs.findViewById(R.id.couponRadioButton).performClick();
		until(() -> shows(tabs, "满30减5"));
		// Leaving the store list unregisters its receiver, and the coupon list registers its own.
		assertEquals(0, listening("LoadMoreStoreForShoppingFragment"));
		assertEquals(1, listening("LoadMoreCouponForShoppingFragment"));
		tabs.findViewById(R.id.msgRadioButton).performClick();
		until(() -> shows(tabs, "新到进口水果，欢迎选购"));
		assertEquals(0, listening("LoadMoreCouponForShoppingFragment"));
		tabs.findViewById(R.id.storeRadioButton).performClick();
		until(() -> shows(tabs, "老王快餐"));
		assertEquals(0, listening("LoadMoreMsgForShoppingFragment"));
		// the store list, back, loads its next page
		((ObservableScrollView) tabs.findViewById(R.id.shoppingFragmentScrollView)).scrollTo(0, 100000);
		// The store list, shown again, still loads its next page.
		until(() -> shows(tabs, "最后一页了"));
		tabs.findViewById(R.id.couponRadioButton).performClick();
		// The coupon and news lists register their receivers again when shown again.
		until(() -> listening("LoadMoreCouponForShoppingFragment") == 1);
		tabs.findViewById(R.id.msgRadioButton).performClick();
		until(() -> listening("LoadMoreMsgForShoppingFragment") == 1);

		logIn();
		// Taken as a baseline, since other screens may already listen for this action.
		int before = listening("RefreshStowList");
		// setup runs the screen through create, start and resume.
		ActivityController<MyStowStoreListActivity> stowed = Robolectric.buildActivity(MyStowStoreListActivity.class).setup();
		until(() -> shows(stowed.get(), "老王快餐"));
		assertEquals(before + 1, listening("RefreshStowList"));
		stowed.pause().stop().destroy();
		// Destroying the screen removes the receiver it added.
		assertEquals(before, listening("RefreshStowList"));
	}

	@Test
	public void searchTypedOnBeforeTheFormerAnswersShowsAndOpensTheLastOnesStores() throws Exception {
		Activity search = AppStart.launch(new Intent(RuntimeEnvironment.getApplication(), MarketSearchActivity.class));
		EditText key = (EditText) search.findViewById(R.id.searchEditText);
		// Holding the lock means both requests are pending when the second key is typed.
		synchronized (server.db) {// the server answers once both are typed
			// This key on its own would match store 2.
			key.setText("超");
			aWhile();
			key.setText("老王");
			aWhile();
		}
		until(() -> shows(search, "老王快餐"));
		// Only the answer for the last key is shown, even though both arrive.
		assertFalse(shows(search, "幸福超市"));
		ListView list = (ListView) search.findViewById(R.id.searchXListView);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The single row opens store 1.
		assertEquals("1", nextStarted().getStringExtra("storeId"));
	}

	@Test
	public void theMapsPanelOpensTheStoreItShowsWhileAnothersInfoLoads() throws Exception {
		Activity map = AppStart.launch(new Intent(RuntimeEnvironment.getApplication(), StoresMapActivity.class));
		MapView view = (MapView) map.findViewById(R.id.storesMapView);
		until(() -> view.getMarkers().size() == 3);
		tap(view, "老王快餐");
		until(() -> shows(map, "家常快餐，外卖送到楼下"));
		// Holding the lock keeps store 2's info pending.
		synchronized (server.db) {// 幸福超市's info on its way
			tap(view, "幸福超市");
			aWhile();
			// While store 2's info is pending, the panel still opens store 1, whose info it shows.
			map.findViewById(R.id.storeInfoView).performClick();
			assertEquals("1", nextStarted().getStringExtra("storeId"));
		}
		// After release the panel shows store 2 and opens it.
		until(() -> shows(map, "日用百货，生鲜水果"));
		map.findViewById(R.id.storeInfoView).performClick();
		assertEquals("2", nextStarted().getStringExtra("storeId"));
	}

	/** The banner's page that opens the store. */
	private static ImageView bannerPage(ViewGroup banner, String storeId) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			// Each click starts that page's store screen; the intent is read and consumed to see
			// which store it opens.
			banner.getChildAt(i).performClick();
			if (storeId.equals(nextStarted().getStringExtra("storeId")))
				return (ImageView) banner.getChildAt(i);
		}
		// No page opened the requested store.
		throw new AssertionError("no page of store " + storeId);
	}

	@Test
	public void aBannerPageTurnedByHandGetsItsOwnPicture() throws Exception {
		// two more news with pictures: the banner's pages are 小红的微店's, 幸福超市's and 老王快餐's
		for (int store : new int[] { 2, 4 })
			server.db.insert("news", new JSONObject().put("storeId", store).put("content", "周末特价" + store).put("image", server.url() + "img/banner" + store + ".png")
					.put("addtime", "2024-05-08 08:00:00").put("quantity", 0).put("likers", new JSONArray()));
		Activity tabs = AppStart.startApp();
		tabs.findViewById(R.id.marketEntryTextView).performClick();
		Activity market = follow(MarketActivity.class);
		ViewPager banner = (ViewPager) market.findViewById(R.id.topVP);
		// The news pictures give the banner three pages.
		until(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		// The banner's own timer waits for this lock, so the page can only change by hand.
		synchronized (banner) {// its timer, which turns the pages holding this lock, waits meanwhile
			aWhile();
			banner.setCurrentItem(2);
			ImageView page = bannerPage(banner, "1");
			Drawable placeholder = page.getDrawable();
			// The placeholder must be replaced by the picture of the page that was turned to.
			until(() -> page.getDrawable() != placeholder);
		}
	}
}

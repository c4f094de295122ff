package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiHomeActivity;
import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.mygod.AddGoodsActivity;
import cn.selnelin.mygod.GoodsActivity;
import cn.selnelin.mygod.GoodsInfoActivity;
import cn.selnelin.mygod.StoreHouseActivity;
import cn.selnelin.server.StubServer;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the store home as its keeper: news, store details, goods on and off the shelf, goods with photos, goods detail. */
public class StoreKeeperJobsTest extends AppTest {

	/** Logs in as the user with this phone (老王 keeps 老王快餐) and starts the app. */
	static Activity startAs(AppTest t, String phone) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", true);
		SharedPreferencesHandler.putString(app, "LogInCount", phone);
		SharedPreferencesHandler.putString(app, "LogInPW", "123456");
		// The id comes from the stub's users table. A phone with no user there makes this throw a
		// NullPointerException.
		SharedPreferencesHandler.putString(app, "UserID", t.server.db.find("users", "phone", phone).getString("id"));
		return AppStart.startApp();
	}

	/** The 我的 tab, once it lists my stores. */
	static void meTab(Activity tabs, int stores) throws Exception {
		TabHostActivity.mTabHost.setCurrentTab(3);
		// The exact count keeps waiting while the list is still loading.
		waitFor(() -> tabs.findViewById(R.id.myStoresListView) != null
				&& ((AbsListView) tabs.findViewById(R.id.myStoresListView)).getAdapter().getCount() == stores);
	}

	/** 我的 tab → my (only) store → its home page as keeper. */
	static Activity myStore(Activity tabs) throws Exception {
		// Only valid for a user with exactly one store.
		meTab(tabs, 1);
		click((AbsListView) tabs.findViewById(R.id.myStoresListView), 0);
		Activity store = AppStart.launch(AppStart.nextStarted());
		waitFor(() -> texts(store).contains("家常快餐"));
		return store;
	}

	/** My store's home page, as myStore opens it, built here so that a test can rebuild or close it. */
	private ActivityController<StoreHouseActivity> myStorePage() throws Exception {
		Activity tabs = startAs(this, "13800000002");
		meTab(tabs, 1);
		click((AbsListView) tabs.findViewById(R.id.myStoresListView), 0);
		// Built through a controller rather than AppStart.launch, so a test can recreate or
		// destroy it.
		ActivityController<StoreHouseActivity> c = Robolectric.buildActivity(StoreHouseActivity.class, AppStart.nextStarted()).setup();
		waitFor(() -> texts(c.get()).contains("今日特价"));
		return c;
	}

	static void click(AbsListView list, int position) {
		// The row view is built fresh from the adapter, so rows not laid out on screen can be
		// clicked too. The id passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The store page's goods tab, once its on-shelf and off-shelf lists are in. */
	private Activity goodsTab() throws Exception {
		Activity store = myStore(startAs(this, "13800000002"));
		((RadioGroup) store.findViewById(R.id.storeHouseRadiogroup1)).check(R.id.goodsRadioButton1);
		// 卤肉饭 starts off the shelf, so seeing it means the off-shelf list has loaded too.
		waitFor(() -> texts(store).contains("卤肉饭"));
		return store;
	}

	/** The goods card whose name is shown, in the given grid. */
	private static View card(Activity a, int grid, String name) {
		AbsListView g = (AbsListView) a.findViewById(grid);
		// Only laid-out children are searched. The name must be followed by a newline, so a longer
		// name beginning with it does not match.
		for (int i = 0; i < g.getChildCount(); i++)
			if (texts(g.getChildAt(i)).startsWith(name + "\n"))
				return g.getChildAt(i);
		throw new AssertionError(name + " not in " + texts(g));
	}

	static String toast() {
		// String.valueOf turns a missing toast into "null", so comparisons with it need no null
		// check.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The phone's media scanner, which the framework asks to scan a file the camera is to write: it keeps the file's Uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers any call with the file Uri of the given path under EXTRA_STREAM. The other
		 * methods hold no data.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Takes a photo for the screen: the camera it starts writes a picture where asked, then the screen comes back. */
	static void takePhoto(ActivityController<? extends Activity> c) throws Exception {
		Activity a = c.get();
		Intent camera = camera();
		// The camera covers the screen, so the screen is paused and stopped before the result
		// comes. The result has no data, so the screen must read the file at the output Uri it
		// gave.
		c.pause().stop();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		c.restart().resume();
	}

	/** Opens the camera from the latest photo menu: it writes a picture where asked. Returns the camera's intent. */
	static Intent camera() throws Exception {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone has its SD card
		// Registered before the click, because the screen asks this provider for the file's Uri
		// when it opens the camera.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.popup_camera).performClick();
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other screens may have started first. Only the capture intent carries the output Uri.
		// With no capture intent left, this throws a NullPointerException.
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()))
			camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A small readable JPEG, 40 by 30 pixels, written at the path the screen asked for.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 4, 0xff8800);
		ImageIO.write(img, "jpg", out);
		return camera;
	}

	/** A touch outside the latest popup, which closes it. */
	static void touchOutside() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// An outside touch sent to the popup's root must close it, or the assertion below fails.
		p.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(p.isShowing());
	}

	@Test
	public void keeperPublishesNewsAndEditsTheStore() throws Exception {
		Activity store = myStore(startAs(this, "13800000002"));
		assertTrue(texts(store).startsWith("我的商户\n"));
		store.findViewById(R.id.imageButton2).performClick();
		Activity publish = AppStart.launch(AppStart.nextStarted());
		firstEdit(publish.getWindow().getDecorView()).setText("明天盒饭买一送一");
		publish.findViewById(R.id.imageButton2).performClick();
		waitFor(() -> publish.isFinishing());
		assertEquals("发布成功", toast());
		// Index 1 is the store's second news row, so the one published here follows an existing
		// one.
		assertEquals("明天盒饭买一送一", server.db.where("news", "storeId", 1).get(1).getString("content"));
		waitFor(() -> texts(store).contains("明天盒饭买一送一"));

		store.findViewById(R.id.editStoreIV).performClick();
		Intent edit = AppStart.nextStarted();
		assertEquals("1", edit.getStringExtra("storeId"));
		Activity setup = AppStart.launch(edit);
		EditText name = (EditText) setup.findViewById(R.id.storeNameEditText);
		// and its logo, which the form sends again: kept on the SD card once its picture came
		File logos = new File(FileOperation.getSDFolderPath("AppLife/.storeLogo/"));
		// Submitting before the logo is stored would send the form without it.
		waitFor(() -> name.getText().toString().equals("老王快餐") && logos.list().length > 0);
		name.setText("老王快餐二店");
		setup.findViewById(R.id.storeSubmitButton).performClick();
		waitFor(() -> setup.isFinishing());
		JSONObject row = server.db.find("stores", "id", 1);
		assertEquals("老王快餐二店", row.getString("storeName"));
		assertEquals(1, row.getInt("regionId")); // what the form left alone stays
		waitFor(() -> texts(store).contains("老王快餐二店"));
	}

	@Test
	public void keeperTakesGoodsOffAndOnTheShelf() throws Exception {
		Activity store = goodsTab();
		card(store, R.id.sellingGridView, "牛肉面").findViewById(R.id.goodsSaleBtn).performClick();
		waitFor(() -> server.db.find("goods", "id", 2).getInt("show") == 0);
		waitFor(() -> texts(store.findViewById(R.id.notSaleGridView)).contains("牛肉面"));
		assertEquals("商品下架成功", toast());
		assertTrue(texts(store.findViewById(R.id.sellingGridView)).startsWith("招牌盒饭\n"));
		card(store, R.id.notSaleGridView, "卤肉饭").findViewById(R.id.goodsSaleBtn).performClick();
		waitFor(() -> texts(store.findViewById(R.id.sellingGridView)).contains("卤肉饭"));
		assertEquals(1, server.db.find("goods", "id", 3).getInt("show"));

		// the full lists: off the shelf now holds 牛肉面 only
		store.findViewById(R.id.notSaleHeaderView).performClick();
		Intent all = AppStart.nextStarted();
		assertEquals(GoodsActivity.class.getName(), all.getComponent().getClassName());
		Activity goods = AppStart.launch(all);
		waitFor(() -> texts(goods).contains("牛肉面"));
		assertEquals("下架商品\n牛肉面\n18\n编辑\n上架\n", texts(goods));
		goods.findViewById(R.id.imageButton2).performClick();
		Intent add = AppStart.nextStarted();
		assertEquals(AddGoodsActivity.class.getName(), add.getComponent().getClassName());
		// This extra is keyed storeID, unlike storeId on the store form.
		assertEquals("1", add.getStringExtra("storeID"));
	}

	@Test
	public void keeperAddsEditsAndDeletesGoodsWithPhotos() throws Exception {
		Activity store = goodsTab();
		store.findViewById(R.id.imageButton2).performClick();
		ActivityController<AddGoodsActivity> c = Robolectric.buildActivity(AddGoodsActivity.class, AppStart.nextStarted()).setup();
		AddGoodsActivity add = c.get();
		// On the add screen leftBtn submits. An empty form only shows a toast.
		add.findViewById(R.id.leftBtn).performClick();
		assertEquals("请完整填写商品信息~", toast());
		click((AbsListView) add.findViewById(R.id.addGoodsGridView), 0);
		takePhoto(c);
		waitFor(() -> PaipaiBitmap.bmp.size() == 1);
		((EditText) add.findViewById(R.id.goodsNameEditText)).setText("酸辣粉");
		((EditText) add.findViewById(R.id.goodsPriceEditText)).setText("10");
		((EditText) add.findViewById(R.id.goodsDescEditText)).setText("微辣");
		add.findViewById(R.id.leftBtn).performClick();
		assertTrue(add.isFinishing());
		waitFor(() -> server.db.find("goods", "name", "酸辣粉") != null);
		JSONObject added = server.db.find("goods", "name", "酸辣粉");
		assertEquals(1, added.getInt("show"));
		// A path under /files/ shows the photo was uploaded with the goods.
		assertTrue(added.getString("image"), added.getString("image").contains("/files/"));
		waitFor(() -> texts(store.findViewById(R.id.sellingGridView)).contains("酸辣粉"));
		assertEquals(0, PaipaiBitmap.drr.size());

		// edit: the photo comes back from the server, the new price goes up with it
		card(store, R.id.sellingGridView, "酸辣粉").findViewById(R.id.goodsEditBtn).performClick();
		Activity edit = AppStart.launch(AppStart.nextStarted());
		assertEquals("编辑商品\n", texts(edit.findViewById(R.id.titleTextView)));
		waitFor(() -> PaipaiBitmap.bmp.size() == 1);
		((EditText) edit.findViewById(R.id.goodsPriceEditText)).setText("11");
		edit.findViewById(R.id.rightBtn).performClick();
		// added is the stub's live row, so its price changes in place when the server takes the
		// edit.
		waitFor(() -> added.getString("price").equals("11"));
		assertTrue(added.getString("image").contains("/files/"));
		waitFor(() -> texts(store.findViewById(R.id.sellingGridView)).contains("11"));

		card(store, R.id.sellingGridView, "酸辣粉").findViewById(R.id.goodsEditBtn).performClick();
		Activity del = AppStart.launch(AppStart.nextStarted());
		waitFor(() -> PaipaiBitmap.bmp.size() == 1);
		// On the edit screen leftBtn deletes the goods.
		del.findViewById(R.id.leftBtn).performClick();
		waitFor(() -> del.isFinishing());
		assertEquals("删除商品成功", toast());
		assertEquals(0, PaipaiBitmap.drr.size()); // the next goods starts without the deleted one's photo
		assertNull(server.db.find("goods", "name", "酸辣粉"));
		waitFor(() -> !texts(store.findViewById(R.id.sellingGridView)).contains("酸辣粉"));
	}

	@Test
	public void goodsDetailShowsItsGalleryAndLeadsToItsStore() throws Exception {
		Activity store = goodsTab();
		card(store, R.id.sellingGridView, "招牌盒饭").findViewById(R.id.goodsItemView).performClick();
		Intent detail = AppStart.nextStarted();
		assertEquals(GoodsInfoActivity.class.getName(), detail.getComponent().getClassName());
		Activity info = AppStart.launch(detail);
		waitFor(() -> texts(info).contains("两荤一素"));
		assertEquals("商品详情\n招牌盒饭\n￥15\n两荤一素\n【老王快餐】@身边社区\n", texts(info));
		AdapterView<?> gallery = (AdapterView<?>) info.findViewById(R.id.myGallery);
		waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		Intent big = AppStart.nextStarted();
		assertEquals(MessageImagesViewPagerActivity.class.getName(), big.getComponent().getClassName());
		// Index 1 is the picture tapped in the gallery.
		assertEquals(server.url() + "img/goods1b.png", big.getStringArrayExtra("BigImages")[1]);
		AppStart.launch(big);

		info.findViewById(R.id.storeNameView).performClick();
		Intent shop = AppStart.nextStarted();
		assertEquals(StoreHouseActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1", shop.getStringExtra("storeId"));
		assertEquals(1, shop.getIntExtra("StoreHouseIdentify", -1));
	}

	@Test
	public void newsLeavesOutAnAlbumPictureThatCannotBeRead() throws Exception {
		// The picture lists are static and outlive other tests, so they start empty here.
		PaipaiBitmap.bmp.clear();
		PaipaiBitmap.drr.clear();
		PaipaiBitmap.max = 0;
		// With invalid data refused, the bytes written below fail to decode instead of giving a
		// picture.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ForumJobsTest.Pictures.class, MediaStore.AUTHORITY);
		File broken = new File(app.getCacheDir(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("no picture".getBytes());
		out.close();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, broken.getPath());
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

		Activity store = myStore(startAs(this, "13800000002"));
		store.findViewById(R.id.imageButton2).performClick();
		ActivityController<PaipaiHomeActivity> c = Robolectric.buildActivity(PaipaiHomeActivity.class, AppStart.nextStarted()).setup();
		// The grid has no id: it is the second child of the content's first view.
		AbsListView grid = (AbsListView) ((ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		click(grid, 0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_photoAlbum).performClick();
		Activity album = AppStart.launch(AppStart.nextStarted());
		// The album's first picture is the unreadable file inserted above.
		click((AbsListView) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0), 0);
		album.findViewById(R.id.imageButton2).performClick();
		// Pausing and resuming makes the screen reread the album's choice.
		c.pause().resume();
		assertEquals(0, PaipaiBitmap.drr.size());
		// Only the add cell is left, because the broken picture was dropped.
		assertEquals(1, grid.getAdapter().getCount());
		firstEdit(c.get().getWindow().getDecorView()).setText("今天试营业");
		c.get().findViewById(R.id.imageButton2).performClick();
		waitFor(() -> c.get().isFinishing());
		assertEquals("", server.db.find("news", "content", "今天试营业").getString("image"));
	}

	@Test
	public void goodsSavedAfterAFailedDeleteKeepTheEditsAndTheReadablePhotos() throws Exception {
		Activity store = goodsTab();
		card(store, R.id.sellingGridView, "牛肉面").findViewById(R.id.goodsEditBtn).performClick();
		ActivityController<AddGoodsActivity> c = Robolectric.buildActivity(AddGoodsActivity.class, AppStart.nextStarted()).setup();
		AddGoodsActivity edit = c.get();
		waitFor(() -> PaipaiBitmap.bmp.size() == 1);
		// the photo menu, closed by a touch outside it, no longer dims the screen
		click((AbsListView) edit.findViewById(R.id.addGoodsGridView), 1);
		touchOutside();
		// An alpha of 1 shows the screen is no longer dimmed.
		assertEquals(1f, edit.getWindow().getAttributes().alpha, 0);

		// the delete fails (the server answers it with an error)
		StubServer.Act del = server.acts.remove("del_shop");
		edit.findViewById(R.id.leftBtn).performClick();
		waitFor(() -> toast().equals("添加失败，请重新添加"));
		// The act is restored so the save below reaches the server normally.
		server.acts.put("del_shop", del);
		// two pictures from the album, one of them gone from the SD card meanwhile
		File photo = new File(FileOperation.getSDFolderPath("AppLife/img/camera/") + "album.jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		PaipaiBitmap.drr.add(photo.getPath());
		PaipaiBitmap.drr.add(photo.getParent() + "/gone.jpg");
		// A full restart makes the screen reload its picture list, dropping the path whose file is
		// gone.
		c.pause().stop().restart().resume();
		waitFor(() -> PaipaiBitmap.bmp.size() == 1 && PaipaiBitmap.drr.size() == 1);
		assertEquals(photo.getPath(), PaipaiBitmap.drr.get(0));

		// 保存 saves
		JSONObject row = server.db.find("goods", "id", 2);
		((EditText) edit.findViewById(R.id.goodsPriceEditText)).setText("19");
		edit.findViewById(R.id.rightBtn).performClick();
		// The second condition stops the wait if the row is gone, so the next line reports that
		// instead of the wait timing out.
		waitFor(() -> row.getString("price").equals("19") || server.db.find("goods", "id", 2) == null);
		// The same row object still in the table means the save updated it and did not delete and
		// re-add it.
		assertEquals(row, server.db.find("goods", "id", 2));
		assertTrue(row.getString("image").contains("/files/"));
		waitFor(() -> PaipaiBitmap.drr.isEmpty());
	}

	@Test
	public void goodsThatFailedToLoadAreNotShared() throws Exception {
		Activity store = goodsTab();
		// The row is deleted after the card is shown, so the detail screen fails to load it.
		server.db.delete("goods", "id", 2); // taken away meanwhile
		card(store, R.id.sellingGridView, "牛肉面").findViewById(R.id.goodsItemView).performClick();
		Activity info = AppStart.launch(AppStart.nextStarted());
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the loading dialog
		info.findViewById(R.id.imageButton2).performClick();
		// Sharing starts nothing for goods that never loaded.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aClosedStorePageNoLongerListensWhileItsTabsStillDo() throws Exception {
		ActivityController<StoreHouseActivity> c = myStorePage();
		Activity store = c.get();
		RadioGroup radios = (RadioGroup) store.findViewById(R.id.storeHouseRadiogroup1);
		radios.check(R.id.goodsRadioButton1);
		waitFor(() -> texts(store).contains("卤肉饭"));
		// back on a tab shown before, its list still follows what changes
		radios.check(R.id.msgRadioButton1);
		waitFor(() -> !texts(store).contains("卤肉饭"));
		server.db.insert("news", new JSONObject().put("storeId", 1).put("content", "明天店休").put("image", "")
				.put("addtime", "2024-05-08 08:00:00").put("quantity", 0).put("likers", new JSONArray()));
		store.sendBroadcast(new Intent("UpdateStoreMsgs")); // as publishing news does
		waitFor(() -> texts(store).contains("明天店休"));
		radios.check(R.id.goodsRadioButton1);
		waitFor(() -> texts(store).contains("卤肉饭"));
		card(store, R.id.notSaleGridView, "卤肉饭").findViewById(R.id.goodsSaleBtn).performClick();
		waitFor(() -> texts(store.findViewById(R.id.sellingGridView)).contains("卤肉饭"));

		store.findViewById(R.id.imageButton1).performClick();
		c.pause().stop().destroy();
		// After destroy, no receiver may be left for any of the page's or its tabs' actions.
		for (String action : new String[] { "UpdateStoreHouse", "UpdateStoreMsgs", "RefreshGoods" })
			assertFalse(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
	}

	@Test
	public void rebuiltStoreAndGoodsScreensShowTheirListOnce() throws Exception {
		ActivityController<StoreHouseActivity> house = myStorePage();
		house.recreate(); // e.g. the phone turned
		waitFor(() -> texts(house.get()).contains("今日特价"));
		// A single child shows the rebuild did not add a second copy of the list.
		assertEquals(1, ((ViewGroup) house.get().findViewById(R.id.frameLayoutContainer)).getChildCount());

		((RadioGroup) house.get().findViewById(R.id.storeHouseRadiogroup1)).check(R.id.goodsRadioButton1);
		waitFor(() -> texts(house.get()).contains("卤肉饭"));
		house.get().findViewById(R.id.notSaleHeaderView).performClick();
		ActivityController<GoodsActivity> goods = Robolectric.buildActivity(GoodsActivity.class, AppStart.nextStarted()).setup();
		waitFor(() -> texts(goods.get()).contains("卤肉饭"));
		goods.recreate();
		waitFor(() -> texts(goods.get()).contains("卤肉饭"));
		assertEquals(1, ((ViewGroup) goods.get().findViewById(R.id.frameLayoutContainer)).getChildCount());
		assertEquals("下架商品\n卤肉饭\n12\n编辑\n上架\n", texts(goods.get()));
	}

	@Test
	public void theStoreFormLoadsItsCategoriesWhenTheirCacheIsGone() throws Exception {
		// a former run saved the categories' version; their cache file is gone since
		SharedPreferencesHandler.putInt(RuntimeEnvironment.getApplication(), "StoreLableVersion", 1);
		Activity store = myStore(startAs(this, "13800000002"));
		// The cache file is absent, though the saved version says the categories were loaded
		// before.
		assertFalse(new File(FileOperation.getSDFolderPath("AppLife/data/") + "/" + "storeLableJson").exists());
		store.findViewById(R.id.editStoreIV).performClick();
		Activity setup = AppStart.launch(AppStart.nextStarted());
		Spinner top = (Spinner) setup.findViewById(R.id.storeTypeSpinner0);
		// More than one item means the categories were loaded from the server.
		waitFor(() -> top.getAdapter() != null && top.getAdapter().getCount() > 1);
		assertEquals("餐饮美食", ((Map<?, ?>) top.getAdapter().getItem(1)).get("parentLableName"));
	}

	/** The first text field under v (the publish screen has no ids). */
	static EditText firstEdit(View v) {
		// Searches depth first in child order. Returns null if no text field exists.
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}
}

package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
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
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.LoginActivity;
import cn.selnelin.mygod.MaintainInfoActivity;
import cn.selnelin.mygod.MaintainServiceActivity;
import cn.selnelin.mygod.NoticeInfoActivity;
import cn.selnelin.mygod.ToMaintainActivity;
import cn.selnelin.mygod.TrafficActivity;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Community services from the home page: notices, bills, repairs, service chat, phone directory, traffic. */
public class CommunityJobsTest extends AppTest {

	/** The phone's album (MediaStore) holds the one picture at path. */
	public static class Album extends ContentProvider {
		/**
		 * Static, so the provider instance that Robolectric makes sees the path the test set.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// Every query answers with one row, whatever the uri, selection or order. addRow needs
			// a one-column projection.
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	/** The app started with user 1 (13800000001) logged in, in region 1. */
	private static Activity startLoggedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The login keys must be in preferences before the app starts, since startApp runs the
		// launcher from the beginning.
		SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", true);
		SharedPreferencesHandler.putString(app, "LogInCount", "13800000001");
		SharedPreferencesHandler.putString(app, "LogInPW", "123456");
		SharedPreferencesHandler.putString(app, "UserID", "1");
		return AppStart.startApp();
	}

	/** Clicks a view and opens the screen it starts. */
	private static Activity open(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return AppStart.launch(AppStart.nextStarted());
	}

	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The list's own rows (without PullToRefresh's header and footer). */
	private static ListAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Header and footer views make the ListView wrap its adapter, and the wrapper's count
		// includes them. Unwrapping leaves only the data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static String rowTexts(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows(lv).getCount(); i++)
			sb.append(row(lv, i));
		return sb.toString();
	}

	private static String row(ListView lv, int i) {
		// A null convertView makes the adapter inflate a fresh row from its current item.
		return texts(rows(lv).getView(i, null, lv));
	}

	private static boolean unread(ListView lv, int i) {
		// A null drawable on the marker means the row counts as read.
		return ((ImageView) rows(lv).getView(i, null, lv).findViewById(R.id.unreadImageView1)).getDrawable() != null;
	}

	/** Taps row i of a PullToRefresh list (its header comes first) and opens what it starts. */
	private static Activity tap(ListView lv, int i) throws Exception {
		// Position 0 is the PullToRefresh header, so data row i sits at i + 1.
		lv.performItemClick(null, i + 1, 0);
		return AppStart.launch(AppStart.nextStarted());
	}

	/** What a pull gesture ends in: the list's refresh listener, pulled from the start or the end. */
	@SuppressWarnings("unchecked")
	private static void pull(Activity a, int id, PullToRefreshBase.Mode from) throws Exception {
		PullToRefreshListView v = (PullToRefreshListView) a.findViewById(id);
		// The private fields are set and read by reflection, so the library's field names must
		// match. The mode tells the listener which end was pulled.
		Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
		mode.setAccessible(true);
		mode.set(v, from);
		Field l = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		l.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) l.get(v)).onRefresh(v);
	}

	private static String toast() {
		// valueOf turns "no toast yet" into "null", so an assertion fails with a message instead
		// of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noticesListAndReadOne() throws Exception {
		Activity tabs = startLoggedIn();
		Activity notices = open(tabs, R.id.noticeEntryTextView);
		final ListView lv = list(notices, R.id.pullToRefreshListView);
		waitFor(() -> rows(lv).getCount() == 3);
		assertTrue(rowTexts(lv).startsWith("元宵游园活动\n2015-03-15 18:00:00\n春季消杀公告"));
		assertTrue(unread(lv, 0));

		final Activity info = tap(lv, 0);
		assertTrue(info instanceof NoticeInfoActivity);
		waitFor(() -> texts(info).contains("元宵节晚上七点在中心花园举办猜灯谜活动"));
		assertTrue(texts(info).contains("业主委员会"));
		// Opening the notice clears its marker in the list behind it.
		assertFalse(unread(lv, 0));
		// The read is stored on the server under the first row's notice, id 3, for user 1.
		assertEquals(3, server.db.where("noticeReads", "userid", 1).get(0).getInt("noticeid"));
	}

	@Test
	public void billsListAndOpenOne() throws Exception {
		Activity tabs = startLoggedIn();
		Activity bills = open(tabs, R.id.billEntryTextView);
		final ListView lv = list(bills, R.id.monthBillListView);
		waitFor(() -> rows(lv).getCount() == 2);
		assertTrue(rowTexts(lv).startsWith("2015年2月物业管理费"));
		assertTrue(unread(lv, 0));

		final Activity info = tap(lv, 0);
		waitFor(() -> texts(info).contains("水费 36.50元"));
		assertTrue(texts(info).contains("幸福小区"));
		assertEquals(1, server.db.find("bills", "id", 2).getInt("read"));
	}

	@Test
	public void repairOrderIsSentAndShown() throws Exception {
		Activity tabs = startLoggedIn();
		Activity orders = open(tabs, R.id.maintainEntryTextView);
		final ListView lv = list(orders, R.id.maintainListView);
		waitFor(() -> rows(lv).getCount() == 2);

		orders.findViewById(R.id.imageButton2).performClick();
		// The form is built through a controller so that pickFromAlbum can drive its lifecycle.
		ActivityController<ToMaintainActivity> c = Robolectric.buildActivity(ToMaintainActivity.class, AppStart.nextStarted()).setup();
		ToMaintainActivity form = c.get();
		((EditText) form.findViewById(R.id.maintainItemEditText)).setText("卫生间灯不亮");
		((EditText) form.findViewById(R.id.maintainDscEditText)).setText("卫生间吸顶灯不亮，换了灯泡也不行。");
		form.findViewById(R.id.timeEditText).performClick();
		// Accepting the picker with its preset values sets a time; the waitFor that follows lets
		// the posted update run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		String time = ((EditText) form.findViewById(R.id.timeEditText)).getText().toString();
		// The minutes are always 00, e.g. 2015年03月13日10时00分.
		assertTrue(time, time.matches("\\d{4}年\\d\\d月\\d\\d日\\d\\d时00分"));

		// a photo from the album
		PaipaiBitmap.bmp.clear();
		PaipaiBitmap.drr.clear();
		PaipaiBitmap.max = 0;
		Album.path = new File(Environment.getExternalStorageDirectory(), "DCIM/lamp.jpg").getPath();
		new File(Album.path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(Album.path);
		// A real 40×30 JPEG, so the picked file can be decoded.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		GridView grid = (GridView) form.findViewById(R.id.photoGridviewaa);
		pickFromAlbum(c);
		// Two cells: the picked picture and the add cell.
		waitFor(() -> PaipaiBitmap.max == 1 && grid.getAdapter().getCount() == 2);

		form.findViewById(R.id.sendButton).performClick();
		// The first toast comes at once; the second comes only after the server has answered.
		assertEquals("已转入后台发送", toast());
		waitFor(() -> rows(lv).getCount() == 3);
		assertEquals("报修成功", toast());
		JSONObject order = server.db.find("repairs", "mactitle", "卫生间灯不亮");
		assertEquals(1, order.getInt("userid"));
		assertEquals(time, order.getString("periodtime"));
		assertTrue(order.getString("macimage"), order.getString("macimage").contains("/files/"));

		// The new order is listed first.
		final Activity info = tap(lv, 0);
		assertTrue(info instanceof MaintainInfoActivity);
		// The order number is made by the server, so it is read back from the db.
		waitFor(() -> texts(info).contains(order.getString("ordernumber")));
		assertTrue(texts(info).contains("未处理"));
		assertTrue(texts(info).contains("卫生间吸顶灯不亮"));
	}

	@Test
	public void serviceChatSendsALine() throws Exception {
		Activity tabs = startLoggedIn();
		final Activity chat = open(tabs, R.id.serviceEntryTextView);
		final ListView lv = list(chat, R.id.commentXLV);
		waitFor(() -> rows(lv).getCount() == 2);
		assertTrue(rowTexts(lv).contains("凭手机号领取"));
		((EditText) chat.findViewById(R.id.commentET)).setText("好的，谢谢！");
		chat.findViewById(R.id.commentBtn).performClick();
		// The line shows at once, before the server answers.
		assertEquals(3, rows(lv).getCount());
		assertTrue(row(lv, 2).contains("好的，谢谢！"));
		waitFor(() -> ((EditText) chat.findViewById(R.id.commentET)).length() == 0);
		JSONObject sent = server.db.find("chats", "content", "好的，谢谢！");
		// fa_id 1 marks the user's line; the office's reply below is inserted with 0.
		assertEquals(1, sent.getInt("fa_id"));
		assertEquals(1, sent.getInt("regionId"));
		// the office's reply shows on the next pull to refresh, after the user's line, once
		officeReplyComesAt(chat, lv, 3);
	}

	/** The office replies 不客气; the next pull to refresh shows it once, as the last row n. */
	private void officeReplyComesAt(Activity chat, ListView lv, int n) throws Exception {
		server.db.insert("chats", new JSONObject().put("userid", 1).put("regionId", 1).put("fa_id", 0)
				.put("content", "不客气").put("addtime", "2015-03-13 10:00:00").put("read", 0));
		pull(chat, R.id.commentXLV, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> rows(lv).getCount() > n);
		// The exact count after the wait catches a reply shown twice or earlier rows added again.
		assertEquals(n + 1, rows(lv).getCount());
		assertTrue(row(lv, n).contains("不客气"));
	}

	@Test
	public void phoneDirectoryDialsAndSearches() throws Exception {
		// The directory and traffic are opened without logging in.
		Activity tabs = AppStart.startApp();
		Activity kinds = open(tabs, R.id.phoneEntryTextView);
		final ListView kl = (ListView) kinds.findViewById(R.id.phoneCategoryListView);
		waitFor(() -> kl.getAdapter().getCount() == 2);
		// The category list is a plain ListView, so position 1 is its second row. The
		// PullToRefresh lists below start their data at 1.
		kl.performItemClick(null, 1, 0);
		final ListView nl = list(AppStart.launch(AppStart.nextStarted()), R.id.pullToRefreshListView);
		waitFor(() -> rows(nl).getCount() == 2);
		assertTrue(rowTexts(nl).contains("张师傅开锁\n13900000001\n季华五路3号"));
		nl.performItemClick(null, 1, 0);
		Intent call = AppStart.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());

		Activity search = open(kinds, R.id.phoneSearchTextView);
		final ListView sl = list(search, R.id.pullToRefreshListView);
		((EditText) search.findViewById(R.id.searchEditText)).setText("开锁");
		// The search runs on text change alone; no button is pressed.
		waitFor(() -> rows(sl).getCount() == 1 && rowTexts(sl).startsWith("张师傅开锁"));
		((EditText) search.findViewById(R.id.searchEditText)).setText("物业");
		waitFor(() -> rows(sl).getCount() == 1 && rowTexts(sl).startsWith("幸福小区物业前台"));
		sl.performItemClick(null, 1, 0);
		assertEquals("tel:075783000001", AppStart.nextStarted().getDataString());
	}

	@Test
	public void trafficLinesAndOneLine() throws Exception {
		Activity tabs = AppStart.startApp();
		Activity traffic = open(tabs, R.id.trafficEntryTextView);
		final ListView lv = (ListView) traffic.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getAdapter().getCount());
		View bus = lv.getAdapter().getView(0, null, lv);
		assertTrue(texts(bus).startsWith("公交"));
		assertTrue(rowTexts((ListView) bus.findViewById(R.id.zone_listView)).startsWith("K1路\n06:30-22:00\n137路"));
		((ListView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.zone_listView)).performItemClick(null, 0, 0);
		final Activity line = AppStart.launch(AppStart.nextStarted());
		waitFor(() -> texts(line).contains("步行10分钟至季华园站。"));
		assertTrue(texts(line).contains("广佛线\n06:20-23:00"));
	}

	@Test
	public void noticesComeTenAPageUntilTheEnd() throws Exception {
		// The 10 notices added here plus the 3 already there make 13 in all. Pages of 10 give 10,
		// then 3, then the end toast.
		for (int i = 0; i < 10; i++)
			server.db.insert("notices", new JSONObject().put("regionId", 1).put("title", "通知" + i).put("content", "")
					.put("author", "幸福小区物业").put("time", "2015-04-01 09:00:00").put("image", "").put("addr", ""));
		Activity notices = open(AppStart.startApp(), R.id.noticeEntryTextView);
		final ListView lv = list(notices, R.id.pullToRefreshListView);
		waitFor(() -> rows(lv).getCount() == 10);
		pull(notices, R.id.pullToRefreshListView, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> rows(lv).getCount() == 13);
		assertTrue(rowTexts(lv).endsWith("小区停水通知\n2015-03-02 09:00:00\n"));
		pull(notices, R.id.pullToRefreshListView, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> "别拉！下面没有啦！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, rows(lv).getCount());
	}

	@Test
	public void loggedOutUsersAreSentToLogInAndReadNoticesStayUnread() throws Exception {
		Activity tabs = AppStart.startApp();
		// Each click starts LoginActivity; nextStarted takes it off the queue, so the next entry
		// is checked on its own.
		for (int entry : new int[] { R.id.billEntryTextView, R.id.maintainEntryTextView, R.id.serviceEntryTextView }) {
			tabs.findViewById(entry).performClick();
			assertEquals("请先进行登录", toast());
			assertEquals(LoginActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
		}
		Activity notices = open(tabs, R.id.noticeEntryTextView);
		final ListView lv = list(notices, R.id.pullToRefreshListView);
		waitFor(() -> rows(lv).getCount() == 3);
		final Activity info = tap(lv, 0);
		waitFor(() -> texts(info).contains("猜灯谜"));
		// Notices read while logged out are not recorded.
		assertTrue(server.db.rows("noticeReads").isEmpty());
	}

	@Test
	public void repairFormRefusesAPastTimeAndMissingText() throws Exception {
		Activity orders = open(startLoggedIn(), R.id.maintainEntryTextView);
		Activity form = open(orders, R.id.imageButton2);
		((EditText) form.findViewById(R.id.maintainItemEditText)).setText("门锁坏了");
		((EditText) form.findViewById(R.id.maintainDscEditText)).setText("大门锁打不开。");
		form.findViewById(R.id.sendButton).performClick();
		assertEquals("请完整填写报修内容", toast());

		form.findViewById(R.id.timeEditText).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker year = (NumberPicker) picker.findViewById(R.id.year);
		// The lowest year is in the past.
		year.setValue(year.getMinValue());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("您选择的时间穿越到过去了...,请重新选择", toast());
		assertEquals(0, ((EditText) form.findViewById(R.id.timeEditText)).length());
		form.findViewById(R.id.sendButton).performClick();
		assertEquals("请完整填写报修内容", toast());
		// Only the two orders that were there; nothing was sent.
		assertEquals(2, server.db.rows("repairs").size());
	}

	@Test
	public void chatPagesBackThroughItsHistoryAndRefusesAnEmptyLine() throws Exception {
		// The 15 chats plus the 2 already there make 17. The first page shows the newest 10 (第5条
		// to 第14条), and pulling from the start adds the older 7.
		for (int i = 0; i < 15; i++)
			server.db.insert("chats", new JSONObject().put("userid", 1).put("regionId", 1).put("fa_id", i % 2)
					.put("content", "第" + i + "条").put("addtime", "2015-03-13 10:00:00").put("read", 1));
		final Activity chat = open(startLoggedIn(), R.id.serviceEntryTextView);
		final ListView lv = list(chat, R.id.commentXLV);
		waitFor(() -> rows(lv).getCount() == 10);
		assertTrue(row(lv, 0).contains("第5条"));
		pull(chat, R.id.commentXLV, PullToRefreshBase.Mode.PULL_FROM_START);
		waitFor(() -> rows(lv).getCount() == 17);
		assertTrue(row(lv, 0).contains("你好，请问快递可以放在物业吗？"));
		assertTrue(rowTexts(lv).contains("第4条"));

		chat.findViewById(R.id.commentBtn).performClick();
		assertEquals("请填写内容", toast());
		// An empty line adds no row.
		assertEquals(17, rows(lv).getCount());
	}

	@Test
	public void directoryEndsAndSearchTellsWhenNothingMatches() throws Exception {
		Activity kinds = open(AppStart.startApp(), R.id.phoneEntryTextView);
		final ListView kl = (ListView) kinds.findViewById(R.id.phoneCategoryListView);
		waitFor(() -> kl.getAdapter().getCount() == 2);
		kl.performItemClick(null, 0, 0);
		Activity nums = AppStart.launch(AppStart.nextStarted());
		final ListView nl = list(nums, R.id.pullToRefreshListView);
		waitFor(() -> rows(nl).getCount() == 2);
		// Two rows fill less than a page, so pulling from the end reports the end.
		pull(nums, R.id.pullToRefreshListView, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> "别拉,下面没有啦~".equals(ShadowToast.getTextOfLatestToast()));

		Activity search = open(kinds, R.id.phoneSearchTextView);
		((EditText) search.findViewById(R.id.searchEditText)).setText("搬家");
		waitFor(() -> "还没有相关的电话喔~".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aBillOrALineGoneFromTheServerGivesTheFailureMessage() throws Exception {
		Activity bills = open(startLoggedIn(), R.id.billEntryTextView);
		final ListView bl = list(bills, R.id.monthBillListView);
		waitFor(() -> rows(bl).getCount() == 2);
		// The bill is deleted after the list loaded, so only the detail request fails.
		server.db.delete("bills", "id", 2);
		tap(bl, 0);
		waitFor(() -> "下载我的商店资料错误".equals(ShadowToast.getTextOfLatestToast()));

		Activity traffic = open(AppStart.startApp(), R.id.trafficEntryTextView);
		final ListView lv = (ListView) traffic.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter() != null);
		server.db.delete("traffic", "id", 1);
		((ListView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.zone_listView)).performItemClick(null, 0, 0);
		AppStart.launch(AppStart.nextStarted());
		waitFor(() -> "无法加载相关交通信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** What row i of a PullToRefresh list holds. */
	private static Map<?, ?> item(ListView lv, int i) {
		return (Map<?, ?>) rows(lv).getItem(i);
	}

	private static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.commentET)).setText(text);
		chat.findViewById(R.id.commentBtn).performClick();
	}

	/** On the repair form: the add cell, the album (its one picture, at Album.path), that picture, done, back on the form. */
	private static void pickFromAlbum(ActivityController<ToMaintainActivity> c) throws Exception {
		// It is registered under the "media" authority so the album's MediaStore query reaches
		// Album. This must happen before the album screen opens.
		Robolectric.setupContentProvider(Album.class, "media");
		((GridView) c.get().findViewById(R.id.photoGridviewaa)).performItemClick(null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_photoAlbum).performClick();
		// The form is stopped while the album covers it and restarted afterwards, as on a real
		// return.
		c.pause().stop();
		Activity album = AppStart.launch(AppStart.nextStarted());
		// The album's picture grid is the first child of its content view.
		GridView pictures = (GridView) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
		pictures.performItemClick(null, 0, 0);
		album.findViewById(R.id.imageButton2).performClick();
		c.restart().resume();
	}

	@Test
	public void chatLinesKeepTheirOwnStateAndAFailedOneDoesNotStopTheRefresh() throws Exception {
		final Activity chat = open(startLoggedIn(), R.id.serviceEntryTextView);
		final ListView lv = list(chat, R.id.commentXLV);
		waitFor(() -> rows(lv).getCount() == 2);
		// a second line sent before the first one's answer
		send(chat, "第一句");
		// The second line is sent before the first has its answer; each row must get its own
		// server id.
		send(chat, "第二句");
		waitFor(() -> item(lv, 2).get("xitong_id") != null && item(lv, 3).get("xitong_id") != null);
		assertEquals(server.db.find("chats", "content", "第一句").getString("id"), item(lv, 2).get("xitong_id"));
		assertEquals(server.db.find("chats", "content", "第二句").getString("id"), item(lv, 3).get("xitong_id"));
		// A line sent without trouble has no chatState; a failed one gets -1.
		assertNull(item(lv, 2).get("chatState"));

		// a line that fails (no network) stays last; the office's reply still comes on the next pull
		InternetHandler.SERVER_URL = "http://127.0.0.1:1/";
		send(chat, "第三句");
		InternetHandler.SERVER_URL = server.url();
		waitFor(() -> Integer.valueOf(-1).equals(item(lv, 4).get("chatState")));
		// Rows 0–4 are the two old lines, the three sent lines and the failed one last; the reply
		// must come at row 5.
		officeReplyComesAt(chat, lv, 5);
	}

	@Test
	public void repairPhotosPopupBrightensAgainAndAnUnreadablePhotoIsLeftOut() throws Exception {
		PaipaiBitmap.bmp.clear();
		PaipaiBitmap.drr.clear();
		PaipaiBitmap.max = 0;
		Activity orders = open(startLoggedIn(), R.id.maintainEntryTextView);
		orders.findViewById(R.id.imageButton2).performClick();
		ActivityController<ToMaintainActivity> c = Robolectric.buildActivity(ToMaintainActivity.class, AppStart.nextStarted()).setup();
		ToMaintainActivity form = c.get();
		GridView grid = (GridView) form.findViewById(R.id.photoGridviewaa);
		grid.performItemClick(null, 0, 0);
		PopupWindow photos = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The open popup dims the form to 0.3; closing it must bring it back to 1.
		assertEquals(0.3f, form.getWindow().getAttributes().alpha, 0);
		// a touch outside the popup closes it
		photos.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(photos.isShowing());
		assertEquals(1f, form.getWindow().getAttributes().alpha, 0);

		// a photo of the album whose file is gone
		Album.path = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg").getPath();
		pickFromAlbum(c);
		waitFor(() -> PaipaiBitmap.drr.isEmpty() && PaipaiBitmap.max == 0);
		// Only the add cell is left.
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void repairListLetsGoWhenClosed() throws Exception {
		startLoggedIn().findViewById(R.id.maintainEntryTextView).performClick();
		ActivityController<MaintainServiceActivity> c = Robolectric.buildActivity(MaintainServiceActivity.class, AppStart.nextStarted()).setup();
		final ListView lv = list(c.get(), R.id.maintainListView);
		waitFor(() -> rows(lv).getCount() == 2);

		Intent update = new Intent("UpdateMaintainList");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update));
		// Destroying the list must unregister its receiver and clear the static instance.
		c.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update));
		assertNull(MaintainServiceActivity.instance);
	}

	@Test
	public void repairPhotosSwipedBeforeTheyLoadGoToTheirOwnPages() throws Exception {
		// The three picture URLs are kept in one field, split by '#'.
		String pics = server.url() + "img/tap1.png#" + server.url() + "img/tap2.png#" + server.url() + "img/tap3.png";
		server.db.find("repairs", "id", 1).put("macthumb", pics).put("macimage", pics);
		Activity orders = open(startLoggedIn(), R.id.maintainEntryTextView);
		final ListView lv = list(orders, R.id.maintainListView);
		waitFor(() -> rows(lv).getCount() == 2);
		final Activity info = tap(lv, 1);
		final GridView grid = (GridView) info.findViewById(R.id.maintainInfoGridView);
		waitFor(() -> grid.getAdapter().getCount() == 3);
		grid.performItemClick(null, 1, 0);
		// the second picture opens; the user swipes on before it has loaded
		ActivityController<MessageImagesViewPagerActivity> c = Robolectric.buildActivity(MessageImagesViewPagerActivity.class,
				AppStart.nextStarted()).create();
		MessageImagesViewPagerActivity viewer = c.get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.paipai_viewpager);
		pager.setCurrentItem(2);
		c.start().resume().visible();
		List<ImageView> pages = ReflectionHelpers.getField(viewer, "listViews");
		// A page takes LARGEIMAGEID once its picture has loaded.
		waitFor(() -> pages.get(1).getId() == MessageImagesViewPagerActivity.LARGEIMAGEID
				&& pages.get(2).getId() == MessageImagesViewPagerActivity.LARGEIMAGEID);
		assertEquals(shown(pages.get(2)), ReflectionHelpers.getField(viewer, "saveBitmap"));

		// back on the second: its picture is the one saved
		View save = viewer.findViewById(R.id.saveImageView);
		pager.setCurrentItem(1);
		assertTrue(save.isClickable());
		assertEquals(shown(pages.get(1)), ReflectionHelpers.getField(viewer, "saveBitmap"));
	}

	private static Bitmap shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void phoneSearchFollowsTheTextTypedWhileItLoads() throws Exception {
		Activity kinds = open(AppStart.startApp(), R.id.phoneEntryTextView);
		Activity search = open(kinds, R.id.phoneSearchTextView);
		final ListView sl = list(search, R.id.pullToRefreshListView);
		EditText text = (EditText) search.findViewById(R.id.searchEditText);
		text.setText("开锁");
		// The second text is typed before the first search returns; the list must show only the
		// result for the last text.
		text.setText("物业");
		waitFor(() -> rowTexts(sl).startsWith("幸福小区物业前台"));
		assertEquals(1, rows(sl).getCount());
	}

	@Test
	public void aTrafficLineOpenedWithoutItsListClosesByTheHomeButton() throws Exception {
		Activity traffic = open(AppStart.startApp(), R.id.trafficEntryTextView);
		final ListView lv = (ListView) traffic.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter() != null);
		((ListView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.zone_listView)).performItemClick(null, 0, 0);
		Intent line = AppStart.nextStarted();
		// the app's process made again right on the line's screen
		TrafficActivity.intance = null;
		Activity info = AppStart.launch(line);
		// An ACTION_DOWN touch alone on the home button is enough to finish the screen.
		info.findViewById(R.id.imageButton2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(info.isFinishing());
	}
}

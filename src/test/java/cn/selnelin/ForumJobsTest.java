package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.mygod.CallFragment;
import cn.selnelin.mygod.FastRelyActivity;
import cn.selnelin.mygod.InviteInfoActivity;
import cn.selnelin.mygod.LoginActivity;
import cn.selnelin.mygod.MyInviteListActivity;
import cn.selnelin.mygod.MyCommentActivity;
import cn.selnelin.mygod.PostInvitationActivity;
import cn.selnelin.mygod.WebviewActivity;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The forum: boards and posts, a new post, a post's detail, my forum. */
public class ForumJobsTest extends AppTest {

	/** The phone's pictures as the album screen reads them (MediaStore): the paths inserted, newest first. */
	public static class Pictures extends ContentProvider {
		/**
		 * Kept in insertion order; query reads the list backwards.
		 */
		final List<String> paths = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the selection and order, returning every path with the newest first. Each row
		 * has one value, so only a query for a single column works; more columns make addRow
		 * throw.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			for (int i = paths.size() - 1; i >= 0; i--)
				c.addRow(new Object[] { paths.get(i) });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			// Ids follow the count: 1, 2, 3 …
			return ContentUris.withAppendedId(uri, paths.size());
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** Writes n pictures and adds them to the phone's album. */
	private static void pictures(int n) throws Exception {
		// Registers a new provider on each call, so the album lists only the pictures written by
		// this call and those inserted after it.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < n; i++) {
			File f = new File(app.getCacheDir(), "photo" + i + ".png");
			// A blank 64×48 PNG is a real picture the album can decode.
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, f.getPath());
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
	}

	/** Starts the app, with user 1 (小明) logged in unless out, and waits for the unread flags. */
	private Activity start(boolean in) throws Exception {
		// a fresh process: no pictures picked yet, the forum on its first board
		PaipaiBitmap.bmp.clear();
		// These fields are static and outlive a test. Without clearing them, a picture picked or a
		// board shown in one test would still be there in the next.
		PaipaiBitmap.drr.clear();
		PaipaiBitmap.max = 0;
		CallFragment.fragmentPosition = 0;
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesHandler.putBoolean(app, "LonInState", in);
		SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", true);
		SharedPreferencesHandler.putString(app, "LogInCount", "13800000001");
		SharedPreferencesHandler.putString(app, "LogInPW", "123456");
		SharedPreferencesHandler.putString(app, "UserID", "1");
		Activity tabs = AppStart.startApp();
		if (in)
			waitFor(() -> ((MainApplication) app).GetUnreadFlagHashMap().containsKey("zcount"));
		return tabs;
	}

	/** The forum tab, once board n's posts are shown; returns that board's grid. */
	private static PullToRefreshBase<GridView> board(int n) throws Exception {
		// The tab host is static, so this acts on the latest main screen.
		TabHostActivity.mTabHost.setCurrentTab(1);
		// The board fragments and their views come up after the tab switch. Board n needs the
		// array to be long enough and its view to be made.
		waitFor(() -> CallFragment.fragmentArray != null && CallFragment.fragmentArray.length > n
				&& CallFragment.fragmentArray[n] != null && CallFragment.fragmentArray[n].getView() != null);
		@SuppressWarnings("unchecked")
		PullToRefreshBase<GridView> grid = (PullToRefreshBase<GridView>) CallFragment.fragmentArray[n].getView().findViewById(R.id.invitationGV);
		// Returns only once the board's first posts are in.
		waitFor(() -> grid.getRefreshableView().getAdapter() != null && grid.getRefreshableView().getAdapter().getCount() > 0);
		return grid;
	}

	/** A user's pull from the end of a list. */
	private static void pullUp(PullToRefreshBase<?> v) throws Exception {
		pull(v, PullToRefreshBase.Mode.PULL_FROM_END);
	}

	/** A user's pull from the end or the top of a list: its refreshing state, then its refresh listener. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void pull(PullToRefreshBase<?> v, PullToRefreshBase.Mode from) throws Exception {
		// Sets the library's private mode field by name, so the listener loads the page for this
		// direction. A renamed field breaks this.
		ReflectionHelpers.setField(v, "mCurrentMode", from);
		// The list enters its refreshing state first, so the wait below ends only when the load
		// completes it.
		v.setRefreshing(false);
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener>getField(v, "mOnRefreshListener").onRefresh(v);
		waitFor(() -> !v.isRefreshing());
	}

	/** 小明 from the home page's my forum to its my comments entry (the screen it starts is next). */
	private void toMyComments() throws Exception {
		Activity tabs = start(true);
		tabs.findViewById(R.id.myInviteEntryTextView).performClick();
		next().findViewById(R.id.myCommentView).performClick();
	}

	/** What a list's rows hold, one after the other. */
	private static String rows(ListView v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			sb.append(v.getAdapter().getItem(i)).append('\n');
		return sb.toString();
	}

	private static void tap(AdapterView<?> v, int i) {
		// Positions are the adapter's, headers included, and a freshly built row view stands in
		// for the one tapped.
		v.performItemClick(v.getAdapter().getView(i, null, v), i, v.getAdapter().getItemId(i));
	}

	/** What the latest popup window shows. */
	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static Activity next() throws Exception {
		return AppStart.launch(AppStart.nextStarted());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Post 1 (小明's, 桂花) opened from the first board. */
	private static Activity post1() throws Exception {
		tap(board(0).getRefreshableView(), 2);
		Activity info = next();
		waitFor(() -> texts(info).contains("小区里的桂花开了"));
		return info;
	}

	/** The new-post screen from the forum's post button, with n pictures in the phone's album. */
	private ActivityController<PostInvitationActivity> postScreen(int n) throws Exception {
		Activity tabs = start(true);
		board(0);
		pictures(n);
		tabs.findViewById(R.id.callBtn).performClick();
		Intent next = AppStart.nextStarted();
		assertEquals(1, next.getIntExtra("zcount", -1));
		return Robolectric.buildActivity(PostInvitationActivity.class, next).setup();
	}

	/** Back on a screen from the one it started. */
	private static void back(ActivityController<?> screen) {
		// The screen goes through restart and resume, as when the screen it started closes.
		screen.pause().stop().restart().resume();
	}

	/** The add cell, the album, its first n pictures, done. */
	private static void pick(ActivityController<PostInvitationActivity> post, int n) throws Exception {
		GridView photos = (GridView) post.get().findViewById(R.id.inviteGV);
		// The last cell is the add cell.
		tap(photos, photos.getAdapter().getCount() - 1);
		popup().findViewById(R.id.popup_photoAlbum).performClick();
		Activity album = next();
		// The album's grid is the content view's first child.
		GridView all = (GridView) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < n; i++)
			tap(all, i);
		album.findViewById(R.id.imageButton2).performClick();
		// Back on the post screen, which then shows the picks.
		back(post);
	}

	/** Sends the text to the board chosen in the boards' popup. */
	private static void send(Activity p, String text, int board) {
		type(p, R.id.inviteET, text);
		p.findViewById(R.id.inviteBtn).performClick();
		// board is a position in the boards' list, not a board id.
		tap((ListView) popup().findViewById(R.id.selectListView), board);
		popup().findViewById(R.id.okButton).performClick();
	}

	@Test
	public void boardsShowTheirPostsAndOpenThem() throws Exception {
		Activity tabs = start(true);
		PullToRefreshBase<GridView> grid = board(0);
		String shown = texts(tabs);
		assertTrue(shown, shown.contains("邻里生活\n二手闲置\n发贴\n1\n"));
		assertTrue(shown, shown.contains("老王便利店新开张，全场九折\n推广\n"));
		assertTrue(shown, shown.contains("小区里的桂花开了，晚上散步好香！\n2\n"));

		tap(grid.getRefreshableView(), 2);
		Intent next = AppStart.nextStarted();
		assertEquals(InviteInfoActivity.class.getName(), next.getComponent().getClassName());
		// Position 2 is post 1. Position 0, the promotion, opens its image in a web view.
		assertEquals(1, next.getIntExtra("tieid", -1));
		tap(grid.getRefreshableView(), 0);
		next = AppStart.nextStarted();
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(server.url() + "img/promo1.png", next.getStringExtra("url"));
	}

	@Test
	public void aNewPostWithAlbumPhotosGoesToItsBoard() throws Exception {
		ActivityController<PostInvitationActivity> post = postScreen(3);
		Activity p = post.get();
		waitFor(() -> texts(p).contains("小明"));
		GridView photos = (GridView) p.findViewById(R.id.inviteGV);
		pick(post, 3);
		// Three photos plus the add cell.
		waitFor(() -> photos.getAdapter().getCount() == 4);
		// the preview deletes the first
		tap(photos, 0);
		Activity preview = next();
		ViewGroup bar = (ViewGroup) preview.findViewById(R.id.paipaiviewpager_relativeLayout);
		// The bar's last child deletes the photo shown.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		back(post);
		// Two photos are left plus the add cell, and the post carries those two.
		waitFor(() -> photos.getAdapter().getCount() == 3);

		send(p, "出二手书桌一张", 1);
		assertEquals("贴子已转入后台发送", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		toast("贴子发送成功");
		JSONObject row = server.db.find("posts", "content", "出二手书桌一张");
		// Board position 1 is board id 2.
		assertEquals(2, row.getInt("boardId"));
		assertEquals(1, row.getInt("userid"));
		assertEquals(2, row.getString("images").split("#").length);
		PullToRefreshBase<GridView> grid = board(1);
		waitFor(() -> texts(grid).contains("出二手书桌一张"));
	}

	@Test
	public void aPostIsLikedRepliedCopiedAndShared() throws Exception {
		start(true);
		Activity info = post1();
		String shown = texts(info);
		assertTrue(shown, shown.contains("小明\n邻里生活\n2015-03-10 20:00:00\n小区里的桂花开了，晚上散步好香！\n0\n2\n"));
		assertTrue(shown, shown.contains("老王\n2015-03-10 21:00:00\n是啊，一进门就闻到了。\n"));
		assertTrue(shown, shown.contains("小明\n回复\n老王\n2015-03-10 21:10:00\n明天一起去拍照？\n"));

		info.findViewById(R.id.praiseLayout).performClick();
		TextView praise = (TextView) info.findViewById(R.id.praiseTV);
		waitFor(() -> praise.getText().toString().equals("1"));
		assertEquals(1, server.db.where("likes", "tieid", 1).size());
		info.findViewById(R.id.praiseLayout).performClick();
		toast("别太贪心喔,您只能赞一次哦！");
		assertEquals(1, server.db.where("likes", "tieid", 1).size());

		info.findViewById(R.id.commentLayout).performClick();
		type(info, R.id.commentET, "我也想去");
		info.findViewById(R.id.commentBtn).performClick();
		waitFor(() -> texts(info).contains("我也想去"));
		// A plain comment names no one it replies to.
		assertEquals("", server.db.find("replies", "content", "我也想去").getString("huiname"));
		tap((ListView) info.findViewById(R.id.inviteRelyXLV), 0);
		// Tapping a reply turns the box into a reply to that reply's author.
		assertEquals("回复老王:", ((EditText) info.findViewById(R.id.commentET)).getHint().toString());
		type(info, R.id.commentET, "几点？");
		info.findViewById(R.id.commentBtn).performClick();
		waitFor(() -> texts(info).contains("几点？"));
		JSONObject reply = server.db.find("replies", "content", "几点？");
		assertEquals("老王", reply.getString("huiname"));
		assertEquals("2", reply.getString("huifuuserid"));
		// Two replies before and two now make 4 on the board.
		assertTrue(texts(board(0)).contains("小区里的桂花开了，晚上散步好香！\n4\n"));

		info.findViewById(R.id.inviteContentTV).performLongClick();
		// The popup is the copy item itself.
		popup().performClick();
		ClipboardManager clip = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("小区里的桂花开了，晚上散步好香！", clip.getPrimaryClip().getItemAt(0).getText().toString());
		info.findViewById(R.id.shareLayout).performClick();
		// Sharing goes through a chooser, so the share intent is inside its EXTRA_INTENT.
		Intent share = AppStart.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("小明:小区里的桂花开了，晚上散步好香！"));
	}

	@Test
	public void myForumShowsMyPostsAndCommentsAndDeletesThem() throws Exception {
		Activity tabs = start(true);
		tabs.findViewById(R.id.myInviteEntryTextView).performClick();
		Activity mine = next();
		waitFor(() -> texts(mine).contains("小明"));
		// One unread comment.
		assertTrue(texts(mine), texts(mine).contains("我的评论\n1\n"));

		mine.findViewById(R.id.myCommentView).performClick();
		Activity comments = next();
		waitFor(() -> texts(comments).contains("是啊，一进门就闻到了。"));
		assertTrue(texts(comments), texts(comments).contains("老王\n2015-03-10 21:00:00\n@我\n:是啊，一进门就闻到了。\n"));
		// Showing the received comments marks them read.
		assertEquals(1, server.db.find("replies", "id", 5).getInt("read"));
		ListView list = (ListView) comments.findViewById(R.id.pullToRefreshListView).findViewById(android.R.id.list);
		// Row 1 is the first comment after the list's header.
		tap(list, 1);
		// Here popup_camera opens the quick reply. In the sent list below, popup_photoAlbum
		// deletes.
		popup().findViewById(R.id.popup_camera).performClick();
		Intent next = AppStart.nextStarted();
		assertEquals(FastRelyActivity.class.getName(), next.getComponent().getClassName());
		Activity rely = AppStart.launch(next);
		type(rely, R.id.commentContentEditText, "谢谢捧场");
		rely.findViewById(R.id.senBtn).performClick();
		toast("发表评论成功");
		assertTrue(rely.isFinishing());
		JSONObject reply = server.db.find("replies", "content", "谢谢捧场");
		assertEquals(1, reply.getInt("tieid"));
		assertEquals("老王", reply.getString("huiname"));
		assertEquals("2", reply.getString("huifuuserid"));

		comments.findViewById(R.id.sendCommentRadioButton).performClick();
		waitFor(() -> texts(comments).contains("谢谢捧场"));
		assertTrue(texts(comments), texts(comments).endsWith("小明\n2015-03-10 21:10:00\n老王\n:明天一起去拍照？\n"));
		ListView sent = (ListView) comments.findViewById(R.id.frameLayoutContainer).findViewById(android.R.id.list);
		tap(sent, 1);
		popup().findViewById(R.id.popup_photoAlbum).performClick();
		toast("删除成功");
		assertEquals(null, server.db.find("replies", "content", "谢谢捧场"));
		assertTrue(!texts(comments).contains("谢谢捧场"));

		mine.findViewById(R.id.myInviteView).performClick();
		Activity posts = next();
		waitFor(() -> texts(posts).contains("小区里的桂花开了"));
		assertTrue(texts(posts), texts(posts).contains("小明\n邻里生活\n2015-03-10 20:00:00  幸福小区\n小区里的桂花开了，晚上散步好香！\n0\n2\n"));
		ListView mineList = (ListView) posts.findViewById(android.R.id.list);
		mineList.getAdapter().getView(1, null, mineList).findViewById(R.id.operationImageView).performClick();
		// Clears the first 删除成功 so the wait below matches only the post's.
		ShadowToast.reset();
		popup().findViewById(R.id.popup_camera).performClick();
		toast("删除成功");
		assertEquals(null, server.db.find("posts", "id", 1));
		assertTrue(texts(posts), !texts(posts).contains("小区里的桂花开了"));
		// Deleting the post takes its replies too.
		assertEquals(0, server.db.where("replies", "tieid", 1).size());
	}

	@Test
	public void aLongPressOnMyPostsTextOffersTheCopyAndOpensNothing() throws Exception {
		start(true);
		Activity posts = AppStart.launch(new Intent(RuntimeEnvironment.getApplication(), MyInviteListActivity.class));
		waitFor(() -> texts(posts).contains("小区里的桂花开了"));
		View text = posts.findViewById(android.R.id.list).findViewById(R.id.messageContentTextView);
		// the finger rests on the text past the long-press time, then lifts
		long down = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A second passes with the finger down, past the long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		text.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		assertEquals("复制\n", texts(popup()));
		// The lift after a long press is no click, so nothing opens.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void boardsAndRepliesPageUntilTheirEnd() throws Exception {
		// Ten more posts in board id 2 beside the one already there make 11 in all, and a page
		// holds 10.
		for (int i = 0; i < 10; i++)
			server.db.insert("posts", new JSONObject().put("id", 100 + i).put("boardId", 2).put("userid", 2)
					.put("content", "闲置" + i).put("thumbs", "").put("images", "").put("addtime", "2015-04-01 10:00:00").put("tiestylt", 0));
		// Twelve replies to this post beside its one make 13 in all.
		for (int i = 0; i < 12; i++)
			server.db.insert("replies", new JSONObject().put("id", 200 + i).put("tieid", 2).put("userid", 2)
					.put("content", "回复" + i).put("addtime", "2015-04-02 10:00:00").put("huiname", "").put("huifuuserid", "").put("read", 1));
		start(true);
		PullToRefreshBase<GridView> grid = board(1);
		assertEquals(10, grid.getRefreshableView().getAdapter().getCount());
		pullUp(grid);
		// The second page brings the eleventh.
		assertEquals(11, grid.getRefreshableView().getAdapter().getCount());
		pullUp(grid);
		assertEquals(11, grid.getRefreshableView().getAdapter().getCount());
		// A pull past the end loads nothing and says so.
		assertEquals("别拉！下面没有啦！", ShadowToast.getTextOfLatestToast());

		tap(board(0).getRefreshableView(), 1);
		Activity info = next();
		ListView replies = (ListView) info.findViewById(R.id.inviteRelyXLV);
		waitFor(() -> replies.getAdapter().getCount() == 10);
		pullUp((PullToRefreshBase<?>) info.findViewById(R.id.inviteInfoScrollView));
		// One pull brings the last 3 of the 13.
		assertEquals(13, replies.getAdapter().getCount());
		assertTrue(texts(info).contains("回复11\n"));
	}

	@Test
	public void loggedOutTheForumAsksForALogin() throws Exception {
		Activity tabs = start(false);
		board(0);
		tabs.findViewById(R.id.callBtn).performClick();
		assertEquals("请先进行登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
		Activity info = post1();
		// Like and comment each ask for a login.
		for (int id : new int[] { R.id.praiseLayout, R.id.commentLayout }) {
			ShadowToast.reset();
			info.findViewById(id).performClick();
			assertEquals("请先进行登录", ShadowToast.getTextOfLatestToast());
			assertEquals(LoginActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
		}
		// No like is stored while logged out.
		assertEquals(0, server.db.rows("likes").size());
	}

	@Test
	public void aNewPostNeedsItsTextAtMostNinePhotosAndItsBoard() throws Exception {
		ActivityController<PostInvitationActivity> post = postScreen(10);
		Activity p = post.get();
		p.findViewById(R.id.inviteBtn).performClick();
		assertEquals("请填写贴子内容", ShadowToast.getTextOfLatestToast());
		// Ten pictures are picked, one over the limit.
		pick(post, 10);
		assertEquals("最多只能选择9张图片", ShadowToast.getTextOfLatestToast());
		GridView photos = (GridView) p.findViewById(R.id.inviteGV);
		// Nine photos plus the add cell, which is hidden since no more can be added.
		waitFor(() -> photos.getAdapter().getCount() == 10);
		assertEquals(View.GONE, photos.getAdapter().getView(9, null, photos).findViewById(R.id.item_grida_image).getVisibility());

		// the board is closed meanwhile: the server refuses the post
		server.db.delete("boards", "id", 1);
		// Position 0 was board id 1, deleted above.
		send(p, "今晚停电吗？", 0);
		toast("发送失败，请重新发送");
		assertEquals(null, server.db.find("posts", "content", "今晚停电吗？"));
	}

	@Test
	public void onAPostDeletedMeanwhileLikesAndRepliesFail() throws Exception {
		start(true);
		Activity info = post1();
		// Deleted after the post opened.
		server.db.delete("posts", "id", 1);
		info.findViewById(R.id.praiseLayout).performClick();
		toast("连接好网络,您再来赞我吧！");
		info.findViewById(R.id.commentLayout).performClick();
		// An empty comment is refused before any request.
		info.findViewById(R.id.commentBtn).performClick();
		assertEquals("请填写评论内容", ShadowToast.getTextOfLatestToast());
		type(info, R.id.commentET, "还在吗？");
		info.findViewById(R.id.commentBtn).performClick();
		toast("发表评论失败");
		assertEquals(0, server.db.rows("likes").size());
		assertEquals(null, server.db.find("replies", "content", "还在吗？"));
	}

	@Test
	public void aTapOnTheForumTabReloadsTheBoardShown() throws Exception {
		start(true);
		PullToRefreshBase<GridView> grid = board(0);
		// board(1) waits for the second board as well. The post added below is in board id 1,
		// shown on the first grid.
		board(1);
		server.db.insert("posts", new JSONObject().put("id", 300).put("boardId", 1).put("userid", 2).put("content", "今晚有露天电影")
				.put("thumbs", "").put("images", "").put("addtime", "2015-04-01 10:00:00").put("tiestylt", 0));
		// A touch down on the tab already shown reloads the board in view.
		TabHostActivity.mTabHost.getTabWidget().getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> texts(grid).contains("今晚有露天电影") && !grid.isRefreshing());
	}

	@Test
	public void aNewMainScreenShowsTheBoardsLoadedBefore() throws Exception {
		start(true);
		board(0);
		// the main screen made again in the same process
		Activity tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(1);
		// The new screen's pager gets its adapter and then shows the boards loaded before.
		waitFor(() -> ((ViewPager) tabs.findViewById(R.id.callVP)).getAdapter() != null);
		waitFor(() -> texts(tabs).contains("邻里生活\n二手闲置\n") && texts(tabs).contains("小区里的桂花开了"));
	}

	@Test
	public void openingTheCommentBoxKeepsThePostsCountAndEmptiesTheBox() throws Exception {
		start(true);
		Activity info = post1();
		TextView count = (TextView) info.findViewById(R.id.commentTV);
		info.findViewById(R.id.commentLayout).performClick();
		// Opening the box leaves the reply count as it is.
		assertEquals("2", count.getText().toString());
		type(info, R.id.commentET, "写了一半");
		tap((ListView) info.findViewById(R.id.inviteRelyXLV), 0);
		assertEquals("2", count.getText().toString());
		// Switching to a reply empties what was typed.
		assertEquals("", ((EditText) info.findViewById(R.id.commentET)).getText().toString());
		assertEquals("回复老王:", ((EditText) info.findViewById(R.id.commentET)).getHint().toString());
	}

	@Test
	public void aPostDeletedBeforeItOpensSaysSo() throws Exception {
		start(true);
		PullToRefreshBase<GridView> grid = board(0);
		server.db.delete("posts", "id", 1);
		tap(grid.getRefreshableView(), 2);
		Activity info = next();
		toast("无法加载相关贴吧详情");
		assertTrue(!texts(info).contains("小区里的桂花开了"));
	}

	@Test
	public void myReceivedCommentsPulledDownShowTheNewFirstPage() throws Exception {
		toMyComments();
		Activity comments = next();
		waitFor(() -> texts(comments).contains("是啊，一进门就闻到了。"));
		// The reply shown goes away, and a newer unread one comes.
		server.db.delete("replies", "id", 5);
		server.db.insert("replies", new JSONObject().put("id", 50).put("tieid", 1).put("userid", 3).put("content", "我家楼下也有一棵")
				.put("addtime", "2015-03-11 08:00:00").put("huiname", "").put("huifuuserid", "").put("read", 0));
		// A pull from the top reloads the first page and replaces the list.
		pull((PullToRefreshBase<?>) comments.findViewById(R.id.pullToRefreshListView), PullToRefreshBase.Mode.PULL_FROM_START);
		waitFor(() -> texts(comments).contains("我家楼下也有一棵"));
		assertTrue(texts(comments), !texts(comments).contains("是啊，一进门就闻到了。"));
	}

	@Test
	public void leavingMyCommentsWhileTheyLoadIsNoCrash() throws Exception {
		toMyComments();
		// the loads of both tabs wait until the user has left the screen
		LinkedList<Runnable> loads = new LinkedList<Runnable>();
		// AsyncTasks queue here instead of running, so both tabs' loads are still pending when the
		// screen is gone.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		try {
			ActivityController<MyCommentActivity> comments = Robolectric.buildActivity(MyCommentActivity.class, AppStart.nextStarted()).setup();
			// The second tab starts its own load.
			comments.get().findViewById(R.id.sendCommentRadioButton).performClick();
			ShadowLooper.idleMainLooper();
			// The screen is destroyed first, and the queued loads then finish after it is gone.
			comments.pause().stop().destroy();
			while (!loads.isEmpty())
				loads.poll().run();
			// The received comments are still marked read.
			waitFor(() -> server.db.find("replies", "id", 5).getInt("read") == 1);
		} finally {
			// Restores the normal executor even when the test fails, for the tests after it.
			ShadowPausedAsyncTask.reset();
		}
	}

	@Test
	public void aDeletedSentCommentStaysGoneWhenMoreLoad() throws Exception {
		for (int i = 0; i < 10; i++)
			server.db.insert("replies", new JSONObject().put("id", 300 + i).put("tieid", 2).put("userid", 1).put("content", "我说" + i)
					.put("addtime", "2015-04-0" + i + " 10:00:00").put("huiname", "").put("huifuuserid", "").put("read", 1));
		toMyComments();
		Activity comments = next();
		comments.findViewById(R.id.sendCommentRadioButton).performClick();
		// 我说9 is the newest sent comment, so it heads the list.
		waitFor(() -> texts(comments).contains("我说9"));
		ListView sent = (ListView) comments.findViewById(R.id.frameLayoutContainer).findViewById(android.R.id.list);
		// Row 1, after the header, is 我说9, id 309.
		tap(sent, 1);
		popup().findViewById(R.id.popup_photoAlbum).performClick();
		toast("删除成功");
		assertEquals(null, server.db.find("replies", "id", 309));
		// Loading more must not bring the deleted comment back.
		pullUp((PullToRefreshBase<?>) comments.findViewById(R.id.frameLayoutContainer).findViewById(R.id.pullToRefreshListView));
		waitFor(() -> rows(sent).contains("明天一起去拍照？"));
		assertTrue(rows(sent), !rows(sent).contains("我说9"));
	}

	@Test
	public void aNewPostLeavesOutPhotosItCannotRead() throws Exception {
		ActivityController<PostInvitationActivity> post = postScreen(1);
		// the album also lists a photo deleted meanwhile and one that is no picture
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Application app = RuntimeEnvironment.getApplication();
		File broken = new File(app.getCacheDir(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("no picture".getBytes());
		out.close();
		// Both are inserted after photo0, so the album lists broken.jpg, gone.jpg and photo0 in
		// that order.
		for (String path : new String[] { new File(app.getCacheDir(), "gone.jpg").getPath(), broken.getPath() }) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, path);
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		pick(post, 3);
		GridView photos = (GridView) post.get().findViewById(R.id.inviteGV);
		// Of the three picked only photo0 is kept: one picture, max 1, and the grid's add cell.
		waitFor(() -> PaipaiBitmap.drr.size() == 1 && PaipaiBitmap.max == 1 && photos.getAdapter().getCount() == 2);
		send(post.get(), "两张看不了的图", 0);
		toast("贴子发送成功");
		// Only one image is stored.
		assertEquals(1, server.db.find("posts", "content", "两张看不了的图").getString("images").split("#").length);
	}

	@Test
	public void aNewPostGoesToTheBoardPickedBesideAWeixinBoardAndItsPopupUndims() throws Exception {
		// A fourth board, of style 1.
		server.db.insert("boards", new JSONObject().put("id", 4).put("regionId", 1).put("bbstitle", "微信").put("bbsstyle", 1));
		Activity tabs = start(true);
		board(1);
		tabs.findViewById(R.id.callBtn).performClick();
		Activity p = Robolectric.buildActivity(PostInvitationActivity.class, AppStart.nextStarted()).setup().get();
		// the add cell's popup, closed by the back key or a touch outside it
		GridView photos = (GridView) p.findViewById(R.id.inviteGV);
		tap(photos, photos.getAdapter().getCount() - 1);
		// The popup dims the screen to 0.3, and closing it brings the alpha back to 1.
		assertEquals(0.3f, p.getWindow().getAttributes().alpha, 0.01f);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		assertEquals(1f, p.getWindow().getAttributes().alpha, 0.01f);

		send(p, "出一张婴儿床", 1);
		toast("贴子发送成功");
		// Position 1 still means board id 2 with the extra board present.
		assertEquals(2, server.db.find("posts", "content", "出一张婴儿床").getInt("boardId"));
	}
}

/*
 * Tests store news from both the shopper's side and the keeper's: likes, comments, orders with
 * their conversation, order lists and sharing. Screens are driven through Robolectric, and
 * outcomes are checked against rows the test server stored. startAs, myStore, click, toast and
 * meTab come from StoreKeeperJobsTest, while newsStore reaches a store page from the home news
 * list. The comment and order lists count two adapter rows besides the data, so counts are written
 * as n + 2 and the first data row is at position 1.
 */
package cn.selnelin;

import static cn.selnelin.StoreKeeperJobsTest.click;
import static cn.selnelin.StoreKeeperJobsTest.myStore;
import static cn.selnelin.StoreKeeperJobsTest.startAs;
import static cn.selnelin.StoreKeeperJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import cn.selnelin.applife.R;
import cn.selnelin.mygod.CommentActivity;
import cn.selnelin.mygod.LoginActivity;
import cn.selnelin.mygod.MyOrderActivity;
import cn.selnelin.mygod.PlacedOrderActivity;
import cn.selnelin.mygod.RepeatOrderActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 7: store news: likes, comments, orders and their conversation, my orders and the store's, share. */
public class NewsJobsTest extends AppTest {

	/** From the home page's news list to the page of the store that wrote it (as a shopper). */
	private static Activity newsStore(Activity tabs, String news) throws Exception {
		// Builds each adapter row with getView instead of reading children, so rows not laid out
		// on screen are searched too.
		AbsListView list = (AbsListView) tabs.findViewById(R.id.newsListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(news)) {
				click(list, i);
				Activity store = AppStart.launch(AppStart.nextStarted());
				// Waits for both the news text and the praise layout, so callers can tap right
				// away.
				waitFor(() -> texts(store).contains(news) && store.findViewById(R.id.praiseLayout) != null);
				return store;
			}
		throw new AssertionError(news + " not on the home page");
	}

	private static String count(Activity store, int id) {
		// texts of a counter view ends with a newline, so a count of one reads "1\n".
		return texts(store.findViewById(id));
	}

	@Test
	public void shopperLikesAndCommentsOnNews() throws Exception {
		Activity store = newsStore(startAs(this, "13800000001"), "新到进口水果");
		store.findViewById(R.id.praiseLayout).performClick();
		waitFor(() -> count(store, R.id.praiseTV).equals("1\n"));
		// One like stores user 1 as the only liker of news 2.
		assertEquals("[1]", server.db.find("news", "id", 2).getJSONArray("likers").toString());
		store.findViewById(R.id.praiseLayout).performClick();
		// A second like is refused locally, and the likers array stays at one entry.
		waitFor(() -> toast().equals("别太贪心喔,您已经赞过一次了喔"));
		assertEquals(1, server.db.find("news", "id", 2).getJSONArray("likers").length());

		store.findViewById(R.id.commentLayout).performClick();
		Intent open = AppStart.nextStarted();
		assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
		// Opened by a shopper, the comment screen gets the keeper flag false.
		assertEquals(false, open.getBooleanExtra("IsStoreKeeper", true));
		Activity comments = AppStart.launch(open);
		// An empty comment is refused by a toast before any request.
		comments.findViewById(R.id.commentBtn).performClick();
		assertEquals("请填写评论内容", toast());
		((EditText) comments.findViewById(R.id.commentET)).setText("芒果甜吗？");
		comments.findViewById(R.id.commentBtn).performClick();
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.commentXLV)).getRefreshableView();
		// One comment plus the two extra adapter rows.
		waitFor(() -> list.getAdapter().getCount() == 1 + 2);
		assertEquals("评论发表成功", toast());
		assertTrue(texts(list.getAdapter().getView(1, null, list)), texts(list.getAdapter().getView(1, null, list)).startsWith("小明\n"));
		JSONObject row = server.db.find("comments", "newsId", 2);
		assertEquals("芒果甜吗？", row.getString("content"));
		// A new comment is stored unread for the keeper.
		assertEquals(1, row.getInt("unread"));
		waitFor(() -> count(store, R.id.commentTV).equals("1\n"));

		// the share goes to the phone's share chooser with the news text
		store.findViewById(R.id.shareLayout).performClick();
		// The share chooser carries the send intent, whose text starts with the store name and the
		// news text.
		Intent share = AppStart.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("幸福超市:新到进口水果，欢迎选购"));
	}

	@Test
	public void loggedOutShoppersAndTheKeeperHimselfCannotOrder() throws Exception {
		Activity tabs = AppStart.startApp();
		Activity store = newsStore(tabs, "新到进口水果");
		// Logged out, each of the three actions toasts and starts the login screen; the loop
		// consumes one started intent per action.
		for (int id : new int[] { R.id.praiseLayout, R.id.commentLayout, R.id.shopcartLayout }) {
			store.findViewById(id).performClick();
			assertEquals("请先进行登录", toast());
			assertEquals(LoginActivity.class.getName(), AppStart.nextStarted().getComponent().getClassName());
		}
		// Logged in as the keeper of the store that wrote this news, ordering on it is refused.
		Activity own = newsStore(startAs(this, "13800000002"), "今日特价");
		own.findViewById(R.id.shopcartLayout).performClick();
		assertEquals("您是店主喔~", toast());
	}

	@Test
	public void shopperOrdersThenTalksAboutIt() throws Exception {
		Activity tabs = startAs(this, "13800000001");
		Activity store = newsStore(tabs, "新到进口水果");
		// With no order on this news yet, the order button opens the place-order screen.
		store.findViewById(R.id.shopcartLayout).performClick();
		Intent order = AppStart.nextStarted();
		assertEquals(PlacedOrderActivity.class.getName(), order.getComponent().getClassName());
		Activity place = AppStart.launch(order);
		assertTrue(texts(place).contains("新到进口水果，欢迎选购"));
		place.findViewById(R.id.sendButton).performClick();
		assertEquals("请填写订单内容", toast());
		((EditText) place.findViewById(R.id.orderDsecEditText)).setText("两斤芒果");
		place.findViewById(R.id.sendButton).performClick();
		waitFor(() -> place.isFinishing());
		assertEquals("下订单成功", toast());
		JSONObject row = server.db.find("orders", "newsId", 2);
		assertEquals("两斤芒果", row.getString("content"));
		// The order is stored against store 2 and counted unread for the keeper.
		assertEquals(2, row.getInt("storeId"));
		assertEquals(1, row.getInt("keeperUnread"));
		waitFor(() -> count(store, R.id.shopcartTV).equals("1\n"));

		// a second tap opens the order's conversation
		store.findViewById(R.id.shopcartLayout).performClick();
		// Now that an order exists, the same button opens that order's conversation instead.
		Intent talk = AppStart.nextStarted();
		assertEquals(RepeatOrderActivity.class.getName(), talk.getComponent().getClassName());
		Activity conversation = AppStart.launch(talk);
		waitFor(() -> texts(conversation).contains("两斤芒果"));
		((EditText) conversation.findViewById(R.id.sendEditText)).setText("下午送到吗");
		conversation.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> texts(conversation.findViewById(R.id.repeatOrderListView)).contains("下午送到吗"));
		// row was fetched before the reply, so this reads the reply added to that same row
		// afterwards.
		JSONArray replies = row.getJSONArray("replies");
		assertEquals("shopper", replies.getJSONObject(0).getString("from"));

		// 我的订单 lists both of 小明's orders
		StoreKeeperJobsTest.meTab(tabs, 0);
		tabs.findViewById(R.id.myOrderView).performClick();
		Activity mine = AppStart.launch(AppStart.nextStarted());
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		// The seeded order and the new one, plus two extra adapter rows.
		waitFor(() -> list.getAdapter().getCount() == 2 + 2);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("两斤芒果"));
		assertTrue(texts(list.getAdapter().getView(2, null, list)).contains("两份盒饭，送到3栋201"));
	}

	@Test
	public void keeperReadsCommentsAndAnswersAnOrder() throws Exception {
		Activity store = myStore(startAs(this, "13800000002"));
		waitFor(() -> store.findViewById(R.id.unreadCommentTV) != null);
		// The seeded comment is still unread for the keeper.
		assertEquals("1\n", count(store, R.id.unreadCommentTV));
		store.findViewById(R.id.commentLayout).performClick();
		Intent open = AppStart.nextStarted();
		assertEquals(true, open.getBooleanExtra("IsStoreKeeper", false));
		Activity comments = AppStart.launch(open);
		waitFor(() -> texts(comments).contains("很好吃，推荐！"));
		// Opening the comments as keeper marks them read on the server.
		assertEquals(0, server.db.find("comments", "id", 1).getInt("unread"));

		store.findViewById(R.id.shopcartLayout).performClick();
		Intent orders = AppStart.nextStarted();
		assertEquals(MyOrderActivity.class.getName(), orders.getComponent().getClassName());
		Activity list = AppStart.launch(orders);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 1 + 2);
		assertTrue(texts(rows.getAdapter().getView(1, null, rows)).startsWith("小明\n"));
		// Position 1 is the first data row, the seeded order.
		click(rows, 1);
		Activity conversation = AppStart.launch(AppStart.nextStarted());
		waitFor(() -> texts(conversation).contains("两份盒饭，送到3栋201"));
		JSONObject order = server.db.find("orders", "id", 1);
		// Opening the conversation as keeper clears the keeper's unread flag.
		assertEquals(0, order.getInt("keeperUnread"));
		((EditText) conversation.findViewById(R.id.sendEditText)).setText("好的，马上送");
		conversation.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> texts(conversation.findViewById(R.id.repeatOrderListView)).contains("好的，马上送"));
		assertEquals("keeper", order.getJSONArray("replies").getJSONObject(0).getString("from"));
		// A keeper's reply marks the order unread for the shopper.
		assertEquals(1, order.getInt("userUnread"));
	}
}

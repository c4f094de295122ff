package cn.selnelin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.selnelin.internet.InternetHandler;
import cn.selnelin.server.StubServer;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

/** Base of the job tests: a fresh server replacement per test, the app pointed at it, and the real TabHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.RealTabHost.class, AppTest.RealTabSpec.class })
public abstract class AppTest {

	/** Lets the framework's own TabHost run (Robolectric's default shadow adds no indicator views). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		// SERVER_URL is static, so it must point at the fresh server before the test starts the
		// app.
		InternetHandler.SERVER_URL = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, and waits for the app's threads and the server, until cond holds (10 s at most). */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper on each round runs the callbacks that background threads
			// post. Without it, views under the paused looper never change.
			ShadowLooper.idleMainLooper();
			// The condition is checked before the deadline, so waitFor(() -> true) just idles the
			// looper once.
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Holds the server's answer to the act name (of acts) until the second latch opens; the first opens when it is asked. */
	public static CountDownLatch[] hold(Map<String, StubServer.Act> acts, String name) {
		// The old act is kept for the wrapper to call. An absent name gives null, which fails only
		// when the act is asked.
		StubServer.Act act = acts.get(name);
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		acts.put(name, r -> {
			asked.countDown();
			// The 10 s timeout means an unopened latch still lets the answer through.
			answer.await(10, TimeUnit.SECONDS);
			return act.run(r);
		});
		return new CountDownLatch[] { asked, answer };
	}

	/** The texts of the shown views under v, one line each. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden view drops its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}
}

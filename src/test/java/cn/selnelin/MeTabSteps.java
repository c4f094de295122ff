package cn.selnelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the account and me-tab job tests: the app on its me tab, and a user's taps there. */
abstract class MeTabSteps extends AppTest {

	protected Activity tabs;

	/** The app from its start, on the me tab. */
	protected void meTab() throws Exception {
		tabs = AppStart.startApp();
		// Index 3 is the me tab. Its list exists only once the tab's screen is built, so the wait
		// is on otherLV rather than on the tab switch.
		TabHostActivity.mTabHost.setCurrentTab(3);
		waitFor(() -> tabs.findViewById(R.id.otherLV) != null);
	}

	/** A user who logged in before (the app remembers the account), on the me tab with the header shown. */
	protected void loggedInMeTab(String phone) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject u = server.db.find("users", "phone", phone);
		// These are the keys the app reads at start to log in again by itself, so they must be
		// written before meTab() starts it.
		SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", true);
		SharedPreferencesHandler.putString(app, "LogInCount", phone);
		SharedPreferencesHandler.putString(app, "LogInPW", u.getString("password"));
		SharedPreferencesHandler.putString(app, "UserID", u.getString("id"));
		meTab();
		// The trailing line break makes this match the nickname as a whole line of texts(), not as
		// the start of a longer text.
		waitFor(() -> texts(tabs).contains(u.getString("nickname") + "\n"));
	}

	static Activity next() throws Exception {
		return AppStart.launch(AppStart.nextStarted());
	}

	static ActivityController<? extends Activity> controller(Intent intent) throws Exception {
		// The class named by the intent's component. asSubclass throws if that class is not an
		// Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The activity goes to the back and comes again (as when the screen over it closes). */
	static void resume(Activity a) {
		Instrumentation in = ActivityThread.currentActivityThread().getInstrumentation();
		// Only pause and resume are called, with no stop in between.
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
	}

	static String prefs(String key) {
		// An unset key reads as "".
		return SharedPreferencesHandler.getString(RuntimeEnvironment.getApplication(), key, "");
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so a view with no listener
		// fails here.
		assertTrue(a.findViewById(id).performClick());
	}

	static void itemClick(Activity a, int id, int position) {
		ListView lv = (ListView) a.findViewById(id);
		// The position the ListView passes counts its header views, so the header count is added,
		// while the id stays the data position. Example: one header and position 0 give 1.
		assertTrue(lv.performItemClick(null, position + lv.getHeaderViewsCount(), position));
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no dialog has been shown.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	static void waitToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A picture file, as a camera or the album gives it. */
	static File photo(File f) throws Exception {
		FileOutputStream fos = new FileOutputStream(f);
		// A 40 by 40 picture. PNG is lossless, so the quality of 100 has no effect.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return f;
	}
}

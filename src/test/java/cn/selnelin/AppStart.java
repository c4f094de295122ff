package cn.selnelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.selnelin.applife.GuideViewActivity;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the server replacement (started by AppTest), then the app from the manifest's launcher
 * activity, through the first-run guide, as far as the main tab screen; prints what that screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Activity tabs = startApp();
		System.out.println("==== " + tabs.getClass().getSimpleName() + " (server " + server.url() + ")");
		System.out.print(texts(tabs));
	}

	/** Launches the manifest's launcher activity and follows what it opens (leaving the guide) up to the
	 *  main tab screen, then waits until the home tab shows its region's data. */
	public static Activity startApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity a = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Each screen before the tab host must start the next one itself, or nextStarted fails
		// after its 10 s wait.
		while (!(a instanceof TabHostActivity)) {
			if (a instanceof GuideViewActivity) {
				ViewPager pager = (ViewPager) a.findViewById(R.id.guideViewPager);
				// The pager is moved to its last page (count − 1, e.g. page 2 of 3) before the
				// enter button is clicked.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				a.findViewById(R.id.guideEnterButton).performClick();
			}
			a = launch(nextStarted());
		}
		final TextView region = (TextView) a.findViewById(R.id.homeRegionNameTextView);
		// The home tab fills the region name only after its data comes back, so returning earlier
		// would show an empty screen.
		waitFor(() -> region.getText().length() > 0);
		return a;
	}

	/** The next activity the app asked to start (waits for it). */
	public static Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		// The array carries the polled intent out of the lambda; each poll takes the intent off
		// Robolectric's queue.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates, starts, resumes and shows the activity the intent names. */
	public static Activity launch(Intent intent) throws Exception {
		// Only explicit intents work here; with no component, getComponent() is null.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}

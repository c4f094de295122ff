package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The AppLife part: app grid, yellow pages, gallery, web pages, feedback. */
public class AppLifeJobsTest extends AppTest {

	/** The phone has an SD card: the part keeps its data under AppLife/ there. */
	@org.junit.Before
	public void sdCard() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/** The app grid: from the "我的" tab's "应用" row. */
	private Activity apps() throws Exception {
		Activity tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(3);
		waitFor(() -> tabs.findViewById(R.id.otherLV) != null);
		ListView other = (ListView) tabs.findViewById(R.id.otherLV);
		other.performItemClick(other.getAdapter().getView(6, null, other), 6, 6);
		return AppStart.launch(AppStart.nextStarted());
	}

	@Test
	public void explore() throws Exception {
		Activity a = apps();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		android.app.AlertDialog about = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("ABOUT: " + texts(about.getWindow().getDecorView()));
		about.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		android.app.AlertDialog zones = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("ZONES: " + texts(zones.getWindow().getDecorView()));
		ListView zl = zones.getListView();
		zl.performItemClick(zl.getChildAt(1), 1, 1);
		zones.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		System.out.println("APPS: " + texts(a));
		System.out.println("zones pref " + cn.selnelin.utils.SharedPreferencesHandler.getString(a, "LastTimeZones", "?"));
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(a);
		a.onCreatePanelMenu(0, m);
		System.out.println("MENU " + m);
		for (int i = 0; m != null && i < m.size(); i++) System.out.println(" item " + m.getItem(i).getTitle() + " " + m.getItem(i).getGroupId()+" "+m.getItem(i).getClass());
		for (int i = 0; m != null && i < m.size(); i++) { a.onMenuItemSelected(0, m.getItem(i)); waitFor(() -> true);Thread.sleep(300);waitFor(() -> true);
			System.out.println("AFTER " + m.getItem(i).getTitle() + ": " + org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() + " dlg " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
	}
}

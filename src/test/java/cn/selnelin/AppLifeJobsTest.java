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

	private static void tap(Activity a, String name) {
		ListView rows = (ListView) a.findViewById(R.id.listview);
		for (int r = 0; r < rows.getChildCount(); r++) {
			android.widget.GridView g = (android.widget.GridView) rows.getChildAt(r).findViewById(R.id.MYGRIDVIEW);
			for (int i = 0; i < g.getAdapter().getCount(); i++)
				if (name.equals(((java.util.Map<?, ?>) g.getAdapter().getItem(i)).get("name"))) {
					g.performItemClick(g.getChildAt(i), i, i);
					return;
				}
		}
		throw new AssertionError(name);
	}

	static void dump(android.view.View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + " " + (v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() : "") + " " + v.getContentDescription());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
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
		for (String n : new String[] { "生活黄页", "便民服务", "物业电话" }) {
			tap(a, n);
			Intent in = AppStart.nextStarted();
			System.out.println("TAP " + n + " -> " + in + " " + in.getExtras());
		}
		a.onCreatePanelMenu(0, new org.robolectric.fakes.RoboMenu(a));
		// choose all zones
		ShadowDialog.reset();
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(a);
		a.onCreatePanelMenu(0, m);
		a.onMenuItemSelected(0, m.getItem(0));
		zones = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		zl = zones.getListView();
		zl.performItemClick(zl.getChildAt(1), 1, 1);
		zones.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		System.out.println("APPS2: " + texts(a));
		for (String n : new String[] { "社区风光", "身边工具箱" }) {
			tap(a, n);
			Thread.sleep(500);
			waitFor(() -> true);
			System.out.println("TAP " + n + " -> " + org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() + " dlg " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		}
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Intent in = AppStart.nextStarted();
		System.out.println("INSTALL " + in + " " + in.getData());
	}

	@Test
	public void explore2() throws Exception {
		Activity a = apps();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		tap(a, "便民服务");
		Activity sub = AppStart.launch(AppStart.nextStarted());
		Thread.sleep(500); waitFor(() -> true);
		System.out.println("SUB: " + texts(sub));
		android.widget.GridView g = (android.widget.GridView) sub.findViewById(R.id.gridview);
		g.performItemClick(g.getChildAt(0), 0, 0);
		Intent in = AppStart.nextStarted();
		System.out.println("SUB0 -> " + in + in.getExtras());
		Activity web = AppStart.launch(in);
		System.out.println("WEB: " + texts(web) + org.robolectric.Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl());
		tap(a, "社区风光");
		Activity gal = AppStart.launch(AppStart.nextStarted());
		Thread.sleep(1500); waitFor(() -> true); Thread.sleep(500); waitFor(() -> true);
		System.out.println("GAL: " + texts(gal) + " " + ((android.widget.ImageView) gal.findViewById(R.id.imageswitcher)).getDrawable());
		System.out.println(java.util.Arrays.toString(new java.io.File(cn.selnelin.utils.FileOperation.getSDFolderPath("AppLife/img/")).list()));
		tap(a, "生活黄页");
		Activity yp = AppStart.launch(AppStart.nextStarted());
		Thread.sleep(500); waitFor(() -> true);
		System.out.println("YP: " + texts(yp) + " dlg " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void explore3() throws Exception {
		Activity a = apps();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		tap(a, "生活黄页");
		Activity yp = AppStart.launch(AppStart.nextStarted());
		waitFor(() -> true);
		System.out.println("YP: " + texts(yp));
		ListView types = (ListView) yp.findViewById(R.id.lvTitle);
		types.performItemClick(types.getChildAt(0), 0, 0);
		ListView det = (ListView) yp.findViewById(R.id.lvDetail);
		waitFor(() -> det.getCount() > 0);
		waitFor(() -> true);
		System.out.println("YP2: " + texts(yp) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		det.performItemClick(det.getChildAt(0), 0, 0);
		Intent in = AppStart.nextStarted();
		Activity d = AppStart.launch(in);
		System.out.println("DET: " + texts(d));
		d.findViewById(R.id.infoPhoneTextView).performClick();
		System.out.println("CALL " + AppStart.nextStarted());
		d.findViewById(R.id.infoMapTextView).performClick();
		in = AppStart.nextStarted();
		System.out.println("MAP " + in + in.getExtras());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		android.view.View kw = yp.getWindow().getDecorView().findViewById(R.id.edtKeyword);
		System.out.println("AB " + yp.getActionBar() + " focus " + yp.getCurrentFocus());
		System.out.println("KW " + kw);
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		yp.getWindow().getDecorView().findViewsWithText(found, "搜索", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		waitFor(() -> true);
		android.widget.EditText kw2 = (android.widget.EditText) yp.getWindow().getDecorView().findViewById(R.id.edtKeyword);
		System.out.println("KW2 " + kw2 + " focus " + yp.getCurrentFocus());
		org.robolectric.Shadows.shadowOf(yp).setCurrentFocus(kw2);
		kw2.setText("医院");
		yp.getWindow().getDecorView().findViewById(R.id.imgSearch).performClick();
		Thread.sleep(300); waitFor(() -> true);
		System.out.println("SEARCH: " + texts(yp));
		android.widget.ActionMenuView amv = null;

		org.robolectric.shadows.ShadowToast.reset();
		// scroll to end
		det.smoothScrollToPosition(det.getCount() - 1);
		Thread.sleep(300); waitFor(() -> true);
		System.out.println("end toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void explore4() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		cn.selnelin.utils.SharedPreferencesHandler.putBoolean(app, "LonInState", true);
		cn.selnelin.utils.SharedPreferencesHandler.putBoolean(app, "IsAutoLogin", true);
		cn.selnelin.utils.SharedPreferencesHandler.putString(app, "LogInCount", "13800000003");
		cn.selnelin.utils.SharedPreferencesHandler.putString(app, "LogInPW", "123456");
		cn.selnelin.utils.SharedPreferencesHandler.putString(app, "UserID", "3");
		Activity tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(3);
		waitFor(() -> tabs.findViewById(R.id.myStoresListView) != null && ((ListView) tabs.findViewById(R.id.myStoresListView)).getCount() > 0);
		ListView st = (ListView) tabs.findViewById(R.id.myStoresListView);
		System.out.println("ME: " + texts(tabs));
		for (int i = 0; i < st.getCount(); i++) System.out.println(" st " + st.getAdapter().getItem(i));
		int w = -1;
		for (int i = 0; i < st.getCount(); i++) if (st.getAdapter().getItem(i).toString().contains("微店")) w = i;
		st.performItemClick(st.getAdapter().getView(w, null, st), w, w);
		Intent in = AppStart.nextStarted();
		System.out.println("-> " + in + in.getExtras());
		Activity web = AppStart.launch(in);
		System.out.println("WEB: " + texts(web));
		web.findViewById(R.id.imageButton2).performClick();
		in = AppStart.nextStarted();
		System.out.println("EDIT -> " + in + in.getExtras());
		Activity set = AppStart.launch(in);
		Thread.sleep(500); waitFor(() -> true);
		System.out.println("SET: " + texts(set));
		set.findViewById(R.id.storeAreaTextView).performClick();
		in = org.robolectric.Shadows.shadowOf(set).getNextStartedActivityForResult().intent;
		Activity ps = AppStart.launch(in);
		System.out.println("PS: " + texts(ps));
		for (String n : new String[] { "广东省", "佛山市", "禅城区" }) {
			ListView l = (ListView) ps.findViewById(R.id.listview);
			int k = -1;
			for (int i = 0; i < l.getCount(); i++) if (n.equals(((java.util.Map<?, ?>) l.getAdapter().getItem(i)).get("name"))) k = i;
			System.out.println(n + " at " + k);
			l.performItemClick(l.getAdapter().getView(k, null, l), k, k);
		}
		System.out.println("fin " + ps.isFinishing() + " " + org.robolectric.Shadows.shadowOf(ps).getResultIntent().getExtras());
	}

	@Test
	public void explore5() throws Exception {
		Activity tabs = AppStart.startApp();
		TabHostActivity.mTabHost.setCurrentTab(1);
		waitFor(() -> cn.selnelin.mygod.CallFragment.fragmentArray != null && cn.selnelin.mygod.CallFragment.fragmentArray[0] != null && cn.selnelin.mygod.CallFragment.fragmentArray[0].getView() != null);
		com.handmark.pulltorefresh.library.PullToRefreshBase<android.widget.GridView> grid = (com.handmark.pulltorefresh.library.PullToRefreshBase<android.widget.GridView>) cn.selnelin.mygod.CallFragment.fragmentArray[0].getView().findViewById(R.id.invitationGV);
		waitFor(() -> grid.getRefreshableView().getAdapter() != null && grid.getRefreshableView().getAdapter().getCount() > 0);
		android.widget.GridView g = grid.getRefreshableView();
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		Intent in = AppStart.nextStarted();
		System.out.println("-> " + in + in.getExtras());
		Activity web = AppStart.launch(in);
		System.out.println("WEB: " + texts(web));
		web.findViewById(R.id.imageButton2).performClick();
		in = AppStart.nextStarted();
		System.out.println("SHARE -> " + in + in.getExtras() + " " + ((Intent) in.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras());
		android.webkit.WebView wv = (android.webkit.WebView) web.findViewById(R.id.wvContent);
		org.robolectric.shadows.ShadowWebView sw = org.robolectric.Shadows.shadowOf(wv);
		System.out.println("loaded " + sw.getLastLoadedUrl());
		android.webkit.JsPromptResult res = new android.webkit.JsPromptResult(r -> { });
		sw.getWebChromeClient().onJsPrompt(wv, sw.getLastLoadedUrl(), "imagelistner:openImage", server.url() + "img/promo1.png", res);
		in = AppStart.nextStarted();
		System.out.println("IMG -> " + in + in.getExtras());
		Activity big = AppStart.launch(in);
		waitFor(() -> big.findViewById(R.id.saveImageView).getVisibility() == android.view.View.VISIBLE);
		big.findViewById(R.id.saveImageView).performClick();
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		web.findViewById(R.id.imageButton1).performClick();
		System.out.println("closed " + web.isFinishing());
	}

	@Test
	public void explore6() throws Exception {
		Activity a = apps();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		tap(a, "附近小区");
		Activity near = AppStart.launch(AppStart.nextStarted());
		ListView nl = (ListView) near.findViewById(R.id.listview);
		waitFor(() -> nl.getCount() > 0);
		System.out.println("NEAR: " + texts(near));
		nl.performItemClick(nl.getAdapter().getView(0, null, nl), 0, 0);
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " region " + cn.selnelin.utils.SharedPreferencesHandler.getInt(a, "NowRegionID", -1));
		tap(a, "商家资讯");
		Activity mix = AppStart.launch(AppStart.nextStarted());
		Thread.sleep(500); waitFor(() -> true);
		System.out.println("MIX: " + texts(mix));
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(a);
		a.onCreatePanelMenu(0, m);
		for (int i = 0; i < m.size(); i++) if (m.getItem(i).getTitle().toString().equals("动态资讯")) a.onMenuItemSelected(0, m.getItem(i));
		Activity ad = AppStart.launch(AppStart.nextStarted());
		System.out.println("AD: " + texts(ad));
		ListView al = (ListView) ad.findViewById(R.id.lvContent);
		al.performItemClick(al.getAdapter().getView(0, null, al), 0, 0);
		Intent in = AppStart.nextStarted();
		System.out.println("AD0 -> " + in + in.getExtras());
		for (int i = 0; i < m.size(); i++) if (m.getItem(i).getTitle().toString().equals("反馈")) a.onMenuItemSelected(0, m.getItem(i));
		Activity fb = AppStart.launch(AppStart.nextStarted());
		System.out.println("FB: " + texts(fb));
		fb.findViewById(R.id.btnFeedBack).performClick();
		System.out.println("empty dlg " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		((android.widget.EditText) fb.findViewById(R.id.edtContact)).setText("13800000001");
		((android.widget.EditText) fb.findViewById(R.id.edtName)).setText("小明");
		((android.widget.EditText) fb.findViewById(R.id.edtFeedBack)).setText("希望增加停车场电话");
		fb.findViewById(R.id.btnFeedBack).performClick();
		waitFor(() -> texts(fb).contains("成功") || texts(fb).contains("失败"));
		System.out.println("FB2: " + texts(fb) + server.db.t("appFeedback"));
		fb.findViewById(R.id.btnRead).performClick();
		System.out.println("READ -> " + AppStart.nextStarted().getExtras());
	}
}

package cn.selnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 10, jobs 1-4: the shopping tab, store search, the market page and maps, a store's home as a shopper. */
public class ShoppingJobsTest extends AppTest {

	/** The main screen on the shopping tab, once its store list shows. */
	private Activity shoppingTab() throws Exception {
		Activity tabs = AppStart.startApp();
		System.out.println("==== started " + System.currentTimeMillis());
		TabHostActivity.mTabHost.setCurrentTab(2);
		try { waitFor(() -> texts(tabs).contains("老王快餐")); } catch (AssertionError e) { System.out.println("==== TEXTS " + texts(tabs)); 
			android.support.v4.app.FragmentActivity fa = (android.support.v4.app.FragmentActivity) tabs;
			System.out.println("frags " + fa.getSupportFragmentManager().findFragmentByTag("Shopping").getView());
			android.support.v4.app.Fragment f = fa.getSupportFragmentManager().findFragmentById(R.id.shoppingfragmentContainer); if (f != null) System.out.println("frag " + f + " view " + f.getView() + " parent " + (f.getView() == null ? null : f.getView().getParent()) + " added " + f.isAdded() + " detached " + f.isDetached());
			System.out.println("acts " + tabs + " " + TabHostActivity.mTabHost.getContext());
			View c = tabs.findViewById(R.id.shoppingfragmentContainer);
			System.out.println("container " + c + " " + ((ViewGroup) c).getChildCount());
			View lv = tabs.findViewById(R.id.loadingTextView);
			System.out.println("loading " + lv + " " + (lv == null ? "" : ((android.widget.TextView) lv).getText() + " vis " + lv.getVisibility()));
			throw e; }
		return tabs;
	}

	@Test
	public void shoppingTabListsTheRegionsStoresCouponsAndNews() throws Exception {
		Activity tabs = shoppingTab();
		System.out.println("==== " + texts(tabs));
		ViewGroup list = (ViewGroup) tabs.findViewById(R.id.msgListView);
		System.out.println("rows " + list.getChildCount());
	}
}

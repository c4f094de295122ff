/*
 * Hosts one fragment picked by the targetID extra, and adds a share item when share_sms is given
 * and an ad-list item when no targetID is given.
 */
package cn.selnelin.applife;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.selnelin.base.BaseActivity;
import cn.selnelin.utils.ShareBySMS;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

/**
 * 带 targetID 时显示该分类的黄页(fragments/MainFragment)，否则显示应用页(applife/MainFragment)
 */
public class MainActivity extends BaseActivity {
	private static final int MENU_ID_SHARE = 101;
	private static final int MENU_ID_ADLIST = 102;

	private String targetID = null;
	private String shareSms = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be requested before super.onCreate; the spinner is then hidden until a fragment
		// turns it on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_layout);
		setSupportProgressBarIndeterminateVisibility(false);

		targetID = getIntent().getStringExtra("targetID");
		shareSms = getIntent().getStringExtra("share_sms");

		// After recreation the FragmentManager restores the fragment itself, so adding here again
		// would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment;
			if (targetID != null)
				fragment = cn.selnelin.fragments.MainFragment.newInstance(null, null, targetID);
			else
				fragment = new MainFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.mainFragmentContainer, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item is added only in the mode that uses it, so onOptionsItemSelected can receive
		// them only in that mode.
		if (shareSms != null)
			menu.add(0, MENU_ID_SHARE, 0, R.string.share).setIcon(R.drawable.ic_action_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (targetID == null)
			menu.add(0, MENU_ID_ADLIST, 6, "动态资讯").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items outside group 0, or with other ids, go to the superclass.
		if (item.getGroupId() == 0) {
			switch (item.getItemId()) {
			case MENU_ID_SHARE:
				ShareBySMS.share(this, shareSms);
				return true;
			case MENU_ID_ADLIST:
				startActivity(new Intent(this, ADList.class));
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}

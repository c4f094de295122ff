/*
 * Adds a Share action to the back-enabled screen: onCreateOptionsMenu puts the item in the action
 * bar, and onOptionsItemSelected sends mShareContent through ShareBySMS.
 */
package cn.selnelin.base;

import cn.selnelin.applife.R;
import cn.selnelin.utils.ShareBySMS;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * 内容界面的基类：标题栏可返回，菜单中可分享 mShareContent
 */
public class ContentActivityBase extends BackActivityBase {
	/**
	 * Other ids, including the home arrow, fall through to BackActivityBase.
	 */
	private static final int MENU_ID_SHARE = 1;

	// 要分享的内容，由子类设置
	protected String mShareContent = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_SHARE, 0, R.string.share).setIcon(R.drawable.ic_action_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ID_SHARE) {
			ShareBySMS.share(this, mShareContent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Base activity whose action-bar arrow closes the screen: onCreate turns the up arrow on, and
 * onOptionsItemSelected finishes on android.R.id.home and passes every other item to the parent
 * class.
 */
package cn.selnelin.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * 标题栏左上角可返回的界面的基类
 */
public class BackActivityBase extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 点击标题栏的返回
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

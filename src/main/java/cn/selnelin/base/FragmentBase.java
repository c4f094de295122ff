/*
 * Fragment whose getView returns the view last passed to setView, or null until setView is called.
 */
package cn.selnelin.base;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * 保存自己视图的碎片基类：子类用 setView 保存第一次创建的视图，之后 getView 返回它
 */
public class FragmentBase extends SherlockFragment {
	private View mView;

	public void setView(View view) {
		mView = view;
	}

	@Override
	public View getView() {
		return mView;
	}
}

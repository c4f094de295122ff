/*
 * Builds four bottom tabs whose TabHost content is an empty placeholder; the real screen for each
 * tab is a fragment in realtabcontent. Tab changes go through ShowFragment, which detaches the
 * shown fragment and attaches or creates the one for the new tag. Other screens set the static
 * isJump0 to bring the user back to the home tab on resume.
 */
package cn.selnelin.applife;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.selnelin.base.BaseActivity;
import cn.selnelin.mygod.CallFragment;
import cn.selnelin.mygod.HomePageFragment;
import cn.selnelin.mygod.MoreFragment;
import cn.selnelin.mygod.ShoppingFragment;

/**
 * 主界面：底部四个标签 0首页 1贴吧 2购物 3我的，每个标签的内容是一个碎片
 */
public class TabHostActivity extends BaseActivity {
	/**
	 * Public and static, so other code can reach the live TabHost; it holds the one from the
	 * latest onCreate.
	 */
	public static TabHost mTabHost = null;
	/** 注册完成后，回到主界面时跳到第0个TAB */
	public static boolean isJump0 = false;

	private static final String[] TAB_TAGS = { "HomePage", "Call", "Shopping", "More" };
	private static final String[] TAB_TEXTS = { "首页", "贴吧", "购物", "我的" };
	private static final int[] TAB_ICONS = { android.R.drawable.ic_menu_myplaces,
			android.R.drawable.ic_menu_agenda, android.R.drawable.ic_menu_view,
			android.R.drawable.ic_menu_info_details };

	/** 当前显示的碎片 */
	private Fragment mLastFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost_layout);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		for (int i = 0; i < TAB_TAGS.length; i++) {
			View indicator = getLayoutInflater().inflate(R.layout.tabhost_item_layout, null);
			((ImageView) indicator.findViewById(R.id.tabIconImageView)).setImageResource(TAB_ICONS[i]);
			((TextView) indicator.findViewById(R.id.tabTextView)).setText(TAB_TEXTS[i]);
			mTabHost.addTab(mTabHost.newTabSpec(TAB_TAGS[i]).setIndicator(indicator)
					.setContent(new TabHost.TabContentFactory() {
						@Override
						public View createTabContent(String tag) {
							// 标签的内容由碎片显示在 realtabcontent 中
							return new View(TabHostActivity.this);
						}
					}));
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				ShowFragment(tabId);
			}
		});
		// The listener is not called for the tab that is current at setup, so the first fragment
		// is shown here.
		ShowFragment(mTabHost.getCurrentTabTag());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before switching so the jump happens only once; setCurrentTab triggers
		// onTabChanged and so ShowFragment when the tab changes.
		if (isJump0) {
			isJump0 = false;
			mTabHost.setCurrentTab(0);
		}
	}

	/** 显示标签对应的碎片：第一次时新建，之后 detach/attach 复用（各碎片缓存了自己的视图） */
	private void ShowFragment(String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Detach keeps the fragment in the manager, so it can be attached again by tag later.
		if (mLastFragment != null) {
			transaction.detach(mLastFragment);
		}
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// The tag decides the fragment type; any tag other than the first three gets MoreFragment.
		if (fragment == null) {
			if (tag.equals(TAB_TAGS[0]))
				fragment = new HomePageFragment();
			else if (tag.equals(TAB_TAGS[1]))
				fragment = new CallFragment();
			else if (tag.equals(TAB_TAGS[2]))
				fragment = new ShoppingFragment();
			else
				fragment = new MoreFragment();
			transaction.add(R.id.realtabcontent, fragment, tag);
		} else {
			transaction.attach(fragment);
		}
		// Allows the switch even after the activity's state has been saved, at the cost of this
		// change not being in that saved state.
		transaction.commitAllowingStateLoss();
		mLastFragment = fragment;
	}
}

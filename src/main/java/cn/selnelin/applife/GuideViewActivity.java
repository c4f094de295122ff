/*
 * Shows a three-page swipeable intro with one dot per page and an enter button on the last page.
 * Both the button and Back go through EnterMain, which clears the Applife108 preference, opens
 * TabHostActivity and finishes this activity.
 */
package cn.selnelin.applife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selnelin.utils.SharedPreferencesHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次运行时的引导页，离开后进入主界面
 */
public class GuideViewActivity extends Activity {
	private static final String[] GUIDE_TITLES = { "社区生活", "邻里贴吧", "周边购物" };
	/**
	 * Indexed with the same i as GUIDE_TITLES, so both arrays must have the same length.
	 */
	private static final String[] GUIDE_CONTENTS = { "小区公告、物业账单、报修、客服，一手掌握",
			"和邻居们随时交流，分享身边的新鲜事", "周边商家的商品、优惠券和资讯，轻松逛" };

	private Button enterButton = null;
	private List<View> pageViewList = new ArrayList<View>();
	private ImageView[] dotIVArr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);

		ViewPager viewPager = (ViewPager) findViewById(R.id.guideViewPager);
		enterButton = (Button) findViewById(R.id.guideEnterButton);
		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.guideDotLayout);

		dotIVArr = new ImageView[GUIDE_TITLES.length];
		for (int i = 0; i < GUIDE_TITLES.length; i++) {
			// Pages are built once and kept in pageViewList; the pager adds and removes these same
			// View objects instead of inflating new ones.
			View page = getLayoutInflater().inflate(R.layout.guide_item_layout, null);
			((TextView) page.findViewById(R.id.guideTitleTextView)).setText(GUIDE_TITLES[i]);
			((TextView) page.findViewById(R.id.guideContentTextView)).setText(GUIDE_CONTENTS[i]);
			pageViewList.add(page);

			dotIVArr[i] = new ImageView(this);
			dotIVArr[i].setPadding(6, 0, 6, 0);
			dotLayout.addView(dotIVArr[i]);
		}
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				ShowPage(position);
			}
		});
		// ViewPager does not report its first page to onPageSelected, so the first page's dot and
		// button state is set here by hand.
		ShowPage(0);

		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterMain();
			}
		});
	}

	/** 圆点标出当前页，最后一页显示进入按钮 */
	private void ShowPage(int position) {
		for (int i = 0; i < dotIVArr.length; i++)
			dotIVArr[i].setImageResource(i == position ? R.drawable.white_dot : R.drawable.dark_dot);
		// With three titles, the button shows only at position 2.
		enterButton.setVisibility(position == GUIDE_TITLES.length - 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back leads into the app instead of closing it, and it also marks the guide as seen.
		EnterMain();
	}

	/** 引导页只显示一次，离开后进入主界面 */
	private void EnterMain() {
		SharedPreferencesHandler.putBoolean(this, "Applife108", false);
		startActivity(new Intent(this, TabHostActivity.class));
		// Finishing removes the guide from the back stack, so Back in the main screen does not
		// return here.
		finish();
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same View object is added to the container and returned as the page key, which
			// is what isViewFromObject's identity check relies on.
			container.addView(pageViewList.get(position));
			return pageViewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view lets it be added again when the page comes back; a View can have
			// only one parent.
			container.removeView((View) object);
		}
	}
}

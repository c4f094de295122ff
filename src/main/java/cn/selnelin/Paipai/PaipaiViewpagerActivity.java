/*
 * Full-screen pager over the shared PaipaiBitmap.bmp that starts at the "ID" extra, with a row of
 * dots and a delete button. count follows the current page. Delete removes that index from both
 * bmp and drr and decrements max, which keeps the three aligned for GridAdapter.update on the
 * compose screen. It then clamps count, rebuilds pages and dots, and closes the screen once no
 * image is left.
 */
package cn.selnelin.Paipai;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.selnelin.applife.R;
import cn.selnelin.view.HackeyViewPager;

/**
 * 预览已选的图片(PaipaiBitmap.bmp)，从extra "ID"那张开始，可删除
 */
public class PaipaiViewpagerActivity extends Activity {

	private HackeyViewPager pager = null;
	private ViewGroup group = null;
	/**
	 * Index of the page on screen, kept in step by onPageSelected and used by delete and ShowDots.
	 */
	private int count = 0;

	private PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return PaipaiBitmap.bmp.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so the
			// pages after a deleted image show the bitmaps that shifted down.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A new view is built for each page; the black background fills the area the bitmap
			// leaves uncovered.
			ImageView img = new ImageView(PaipaiViewpagerActivity.this);
			img.setBackgroundColor(Color.BLACK);
			img.setImageBitmap(PaipaiBitmap.bmp.get(position));
			((ViewPager) container).addView(img, 0);
			return img;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page view is its own key object, as returned by instantiateItem.
			return arg0 == arg1;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paipai_vierbrower_layout);

		group = (ViewGroup) findViewById(R.id.viewGroup);

		// 删除当前这张
		RelativeLayout photo_relativeLayout = (RelativeLayout) findViewById(R.id.paipaiviewpager_relativeLayout);
		// The delete button is created in code and added to the layout's RelativeLayout.
		Button delButton = new Button(this);
		delButton.setText("删除");
		photo_relativeLayout.addView(delButton);
		delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaipaiBitmap.bmp.remove(count);
				PaipaiBitmap.drr.remove(count);
				PaipaiBitmap.max--;
				if (PaipaiBitmap.bmp.size() == 0) {
					finish();
					return;
				}
				// Keeps count in range: deleting index 2 of 3 leaves size 2, so count becomes 1.
				// Deleting index 0 keeps count at 0, which now shows the next image.
				count = Math.min(count, PaipaiBitmap.bmp.size() - 1);
				adapter.notifyDataSetChanged();
				pager.setCurrentItem(count);
				ShowDots();
			}
		});

		// Set count before the pager and the delete button use it. It defaults to the first image
		// when "ID" is absent.
		count = getIntent().getIntExtra("ID", 0);
		pager = (HackeyViewPager) findViewById(R.id.paipai_viewpager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(count);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				count = position;
				ShowDots();
			}
		});
		ShowDots();
	}

	/** 点点：当前这张为白点 */
	private void ShowDots() {
		// The dots are rebuilt from scratch so that their number follows bmp after a delete. Each
		// dot is 12x12 with a 20 right margin.
		group.removeAllViews();
		for (int i = 0; i < PaipaiBitmap.bmp.size(); i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(12, 12);
			layoutParams.setMargins(0, 0, 20, 0);
			imageView.setLayoutParams(layoutParams);
			imageView.setBackgroundResource(i == count ? R.drawable.white_dot : R.drawable.dark_dot);
			group.addView(imageView);
		}
	}
}

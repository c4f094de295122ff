/*
 * Shows a set of message images full-screen in a swipeable pager with a row of position dots, and
 * lets the user save the image now shown. onCreate reads the thumbnail and full-size URL arrays
 * from the intent. It builds one PhotoView per entry from the cached thumbnail or a placeholder,
 * and hands the views to MyPageAdapter. When a page is selected, its full-size image is fetched
 * once through ImageTask into the AppLife/img/ folder under the MD5 of its URL. The load callback
 * puts that image into bmp and the page view, and tags the view with LARGEIMAGEID. The fields
 * count, bmp and saveBitmap are shared by the page listener, the load callbacks and the save
 * button.
 */
package cn.selnelin.applife;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.selnelin.control.ImageTask;
import cn.selnelin.photoview.PhotoView;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.FileUtils;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SaveBitmap;
import cn.selnelin.view.HackeyViewPager;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示大图和保存大图
 */
public class MessageImagesViewPagerActivity extends SherlockActivity {
	private HackeyViewPager pager;
	private MyPageAdapter adapter;
	private ArrayList<PhotoView> listViews = null;
	/**
	 * Set to the running instance in onCreate so other code can reach the activity statically.
	 */
	public static MessageImagesViewPagerActivity intance = null;
	/**
	 * Index of the page now shown; it starts at the intent's ID extra, changes on each page
	 * selection, and the save button uses it to pick the file name.
	 */
	private int count = 0;
	/** 保存当前显示的拍拍分享图片 */
	private Bitmap saveBitmap = null;

	/** 存放拍拍图片资源 */
	public List<Bitmap> bmp = new ArrayList<Bitmap>();

	private String[] smallImageArray;// 大图下面的小图片地址

	private String[] bigImageArray;// 大图地址,存手机空间是用的文件名

	private ImageView saveImageView = null;// 保存图片到内存卡

	private ProgressBar progressBar = null;// 加载进度条

	ViewGroup group;
	ImageView imageView;
	/**
	 * One dot per big image; dot i belongs to page i.
	 */
	ImageView[] imageViews;

	private int window_width, window_height;// 控件宽度
	public int max;
	private int state_height;// 状态栏的高度
	RelativeLayout photo_relativeLayout;

	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * 当新的页面被选中时调用
		 */
		@Override
		public void onPageSelected(final int arg0) {
			// The save button stays disabled until this page's full image is known, either from
			// the cached branch below or from the load callback.
			saveImageView.setClickable(false);
			// 切换圆点
			imageViews[count].setBackgroundResource(R.drawable.dark_dot);
			imageViews[arg0].setBackgroundResource(R.drawable.white_dot);
			count = arg0;
			// A view tagged LARGEIMAGEID already holds its full image, so only untagged pages
			// start a download.
			if (!(listViews.get(count).getId() == LARGEIMAGEID)) {
				ImageTask mImageTask = new ImageTask();
				mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
					@Override
					public void imageLoaded(int position, Bitmap imageDrawable) {
						// Any exception thrown while installing the bitmap is swallowed.
						try {
							// 图片放到它自己的那页(加载中可能已翻到别页)
							bmp.set(position, imageDrawable);
							listViews.get(position).setImageBitmap(imageDrawable);
							listViews.get(position).setId(LARGEIMAGEID);
							// Because getItemPosition returns POSITION_NONE, this makes the pager
							// remove and re-add its current page views.
							adapter.notifyDataSetChanged();
							// For example, a load requested for page 2 that finishes after the
							// user moved to page 3 still fills page 2, but it leaves saveBitmap
							// and the save button as page 3 set them.
							if (position == count) {
								saveBitmap = imageDrawable;
								progressBar.setVisibility(View.GONE);
								saveImageView.setVisibility(View.VISIBLE);
								saveImageView.setClickable(true);
							}
						} catch (Exception e) {

						}
					}
				});
				// The full image is cached under the MD5 of its own URL, apart from the thumbnail,
				// which is keyed by the small URL.
				String imageUrl = bigImageArray[count];
				String filename = MD5.getMD5Str(imageUrl);
				mImageTask.get(count, FileOperation.getSDFolderPath("AppLife/img/"), filename,
						imageUrl);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				// 已加载过的页：保存这页的大图
				saveBitmap = bmp.get(count);
				progressBar.setVisibility(View.GONE);
				saveImageView.setClickable(true);
			}

		}

	};
	/** 设置轮播图片时的图片ID */
	public static final int LARGEIMAGEID = 00000001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paipai_vierbrower_layout);

		intance = this;

		Intent intent = getIntent();
		photo_relativeLayout = (RelativeLayout) findViewById(R.id.paipaiviewpager_relativeLayout);
		group = (ViewGroup) findViewById(R.id.viewGroup);
		progressBar = (ProgressBar) findViewById(R.id.sendProgressBar);
		saveImageView = (ImageView) findViewById(R.id.saveImageView);

		photo_relativeLayout.setVisibility(View.GONE);
		// 获取网络图片资源数组
		smallImageArray = intent.getStringArrayExtra("MessageImages");

		// bigImageArray fixes the page count, and smallImageArray is read at the same indexes, so
		// it needs at least as many entries.
		bigImageArray = intent.getStringArrayExtra("BigImages");

		// ID is the page to open first and defaults to 0.
		int id = intent.getIntExtra("ID", 0);
		count = id;

		// 创建点点
		imageViews = new ImageView[bigImageArray.length];
		for (int i = 0; i < bigImageArray.length; i++) {
			imageView = new ImageView(this);
			// 定义ImageView的宽和高
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(12, 12);
			layoutParams.setMargins(0, 0, 20, 0);
			imageView.setLayoutParams(layoutParams);
			imageViews[i] = imageView;
			if (i == id) {
				imageViews[i].setBackgroundResource(R.drawable.white_dot);
			} else {

				imageViews[i].setBackgroundResource(R.drawable.dark_dot);
			}
			group.addView(imageView);
		}
		// With one image there is nothing to page through, so the dots are hidden.
		if (bigImageArray.length == 1) {
			group.setVisibility(View.GONE);
		}

		// 读取SD卡内存在的图片，若没有则读取默认的图片
		for (int i = 0; i < bigImageArray.length; i++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// The thumbnail is decoded at full size from the cache folder; if it is absent or
			// cannot be decoded, image_bg is used, so every page gets a bitmap.
			Bitmap tempBitmap = BitmapFactory.decodeFile(FileOperation.getSDFolderPath("AppLife/img/")
					+ MD5.getMD5Str(smallImageArray[i]), options);
			if (tempBitmap == null) {
				tempBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.image_bg);
			}

			bmp.add(tempBitmap);
		}
		// 获取ViewPager控件
		pager = (HackeyViewPager) findViewById(R.id.paipai_viewpager);
		// 设置监听事件
		pager.setOnPageChangeListener(pageChangeListener);
		// One view per bitmap keeps listViews, bmp and the URL arrays aligned by index.
		for (int i = 0; i < bmp.size(); i++) {
			initListViews(bmp.get(i));
		}
		adapter = new MyPageAdapter(listViews);
		pager.setAdapter(adapter);
		pager.setCurrentItem(id);
		// Selecting page 0 on a fresh pager does not fire onPageSelected, so the first page's full
		// image is requested here; any other start page is loaded by the listener.
		if (id == 0) {
			ImageTask mImageTask = new ImageTask();
			mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
				@Override
				public void imageLoaded(int position, Bitmap imageDrawable) {
					try {
						bmp.set(0, imageDrawable);
						listViews.get(0).setImageBitmap(imageDrawable);
						listViews.get(0).setId(LARGEIMAGEID);
						adapter.notifyDataSetChanged();
						if (count == 0) {
							saveBitmap = imageDrawable;
							progressBar.setVisibility(View.GONE);
							saveImageView.setVisibility(View.VISIBLE);
						}

					} catch (Exception e) {

					}
				}
			});
			String imageUrl = bigImageArray[0];
			String filename = MD5.getMD5Str(imageUrl);
			mImageTask.get(0, FileOperation.getSDFolderPath("AppLife/img/"), filename,
					imageUrl);
			progressBar.setVisibility(View.VISIBLE);
		}
		saveImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Saves whatever saveBitmap holds under the MD5 of the current page's
							// big URL, so saving the same image twice reuses one name.
							if (SaveBitmap.SaveMyStoreLogo(saveBitmap, "AppLife/save/",
									MD5.getMD5Str(bigImageArray[count]))) {
								String savePath = FileUtils.getSDPath() + "/" + "AppLife/save/";
								Toast.makeText(
										MessageImagesViewPagerActivity.this,
										"保存成功，保存在" + savePath,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										MessageImagesViewPagerActivity.this,
										"保存失败,，请检查是否存储空间已满",
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void initListViews(Bitmap bm) {
		// The list is created on the first call, and each call then appends one page.
		if (listViews == null) {
			listViews = new ArrayList<PhotoView>();
		}
		PhotoView img = new PhotoView(this);
		img.setBackgroundColor(0xff000000);
		img.setImageBitmap(bm);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listViews.add(img);
	}

	/**
	 * Serves a fixed list of PhotoViews, and the key object for each page is the view itself.
	 */
	class MyPageAdapter extends PagerAdapter {
		private ArrayList<PhotoView> listViews;

		private int size;

		public MyPageAdapter(ArrayList<PhotoView> listViews) {
			this.listViews = listViews;
			// size is taken once here, so views added to the list later are not counted until
			// setListViews is called.
			size = listViews == null ? 0 : listViews.size();
		}

		public void setListViews(ArrayList<PhotoView> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged remove and re-add every page view instead
			// of keeping them in place.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(listViews.get(arg1 % size));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			// Positions run from 0 to size-1, so the modulo maps each position to its own view; an
			// exception from addView is swallowed, and the view is still returned as the key.
			try {
				((ViewPager) arg0).addView(listViews.get(arg1 % size), 0);
			} catch (Exception e) {
			}
			return listViews.get(arg1 % size);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

}

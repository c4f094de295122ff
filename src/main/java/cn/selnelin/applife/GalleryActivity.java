/*
 * Shows a thumbnail strip and a zoomable large image for a list of pictures passed in the intent.
 * Thumbnails start as a shared placeholder and are replaced one by one as ImageTask delivers them.
 * Selecting a thumbnail records its position and starts a one-second thread; if the selection has
 * not changed by then, it posts MSG_LOAD_IMG. The handler then shows the placeholder and loads the
 * large picture at that position. Tapping the large image hides or shows the strip.
 */
package cn.selnelin.applife;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.selnelin.application.MainApplication;
import cn.selnelin.base.ContentActivityBase;
import cn.selnelin.control.ImageTask;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.view.TouchImageView;

import com.actionbarsherlock.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * The interface methods below are empty; the listener registered in onCreate is later replaced by
 * an anonymous one that does the work.
 */
public class GalleryActivity extends ContentActivityBase implements
		AdapterView.OnItemSelectedListener 
{

	/**
	 * Current gallery position. It is written by the selection callback on the UI thread and read
	 * by the delay thread and by the handler.
	 */
	private int num = 0;
	private static final int MSG_LOAD_IMG = 1;
	private ArrayList<String> listPics = new ArrayList<String>();
	private ArrayList<String> listThumbs = new ArrayList<String>();
	public static final String INTENT_KEY_PICS = "pics";
	public static final String INTENT_KEY_THUMBS = "thumbs";
	public static final String INTENT_KEY_TITLE = "title";

	private Gallery gallery;
	private TouchImageView imageSwitcher;

	private ImageAdapter imageAdapter;
	/**
	 * One drawable per thumbnail; the adapter count is this list's size, and entries are replaced
	 * in place as thumbnails load.
	 */
	private List<Drawable> listdaBitmaps = new ArrayList<Drawable>();
	private ImageTask mImageTask;
	/**
	 * Separate task for the large image; it is always asked for index 0, so its callback ignores
	 * the index.
	 */
	private ImageTask mImageTaskSwitcher;

	// ========================Logic Start======================>

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before content is set so setSupportProgressBarIndeterminateVisibility can show
		// the spinner later.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		Intent intent = getIntent();
		// Gallery positions come from listThumbs but index listPics, so the two lists are expected
		// to line up item for item.
		listPics = intent.getStringArrayListExtra(INTENT_KEY_PICS);
		listThumbs = intent.getStringArrayListExtra(INTENT_KEY_THUMBS);
		
		if(intent.hasExtra("share_sms")){
			// Stores the share text in the inherited mShareContent, or empty text when the extra
			// is absent.
			mShareContent = intent.getStringExtra("share_sms");
		}else{
			mShareContent = "";
		}
		
		String strTitle = intent.getStringExtra(INTENT_KEY_TITLE);

		if (strTitle != null && !strTitle.equals("")) {
			setTitle(strTitle);
		} else {
			setTitle(R.string.app_name);
		}

		// Construct views and adapter
		gallery = (Gallery) findViewById(R.id.gallery);
		imageAdapter = new ImageAdapter(this);
		gallery.setOnItemSelectedListener(this);
		imageSwitcher = (TouchImageView) findViewById(R.id.imageswitcher);
		// Limits zoom to four times.
		imageSwitcher.setMaxZoom(4f);
		imageSwitcher.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Hiding the strip switches the image to MATRIX scaling; showing it again restores
				// CENTER_INSIDE.
				if (gallery.getVisibility() == View.GONE)
				{
					gallery.setVisibility(View.VISIBLE);
					imageSwitcher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				} else if (gallery.getVisibility() == View.VISIBLE)
				{
					gallery.setVisibility(View.GONE);
					imageSwitcher.setScaleType(ImageView.ScaleType.MATRIX);
				}

			}
		});

		// 获取小图
		mImageTask = new ImageTask();

		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback()
		{

			@Override
			public void imageLoaded(int position, Bitmap imageDrawable)
			{

				try
				{
					// Uses set, not add, because initGallery has already put a placeholder at this
					// index; failures are ignored.
					listdaBitmaps.set(position, new BitmapDrawable(imageDrawable));
					imageAdapter.notifyDataSetChanged();
				} catch (Exception e)
				{
				}

			}

		});

		// 获取大图
		mImageTaskSwitcher = new ImageTask();
		mImageTaskSwitcher.setImageTaskCallback(new ImageTask.ImageTaskCallback()
		{
			@Override
			public void imageLoaded(int index, Bitmap imageDrawable)
			{
				try
				{
					// Replaces the placeholder and hides the spinner the handler turned on when
					// the load began.
					imageSwitcher.setImageDrawable(new BitmapDrawable(imageDrawable));
					// Hide the ProgressBar
					setSupportProgressBarIndeterminateVisibility(false);
				} catch (Exception e)
				{
				}
			}
		});
		// Fills the list with placeholders and starts thumbnail downloads before the adapter is
		// attached.
		initGallery();
		// Set the adapters
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			{
				// Records the position first, because the delay thread compares against it.
				num = arg2;
				GalleryWhetherStop();								
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});

	}

	/**
	 * 添加小图
	 * 
	 **/
	private void initGallery()
	{
		// The placeholder is added before the download starts, so the callback's set at index i
		// always has a slot.
		for (int i = 0; i < listThumbs.size(); i++)
		{

			listdaBitmaps.add(((MainApplication) getApplication()).getDrawableDault());

			String url = listThumbs.get(i);

			String fileName = MD5.getMD5Str(url);

			mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);

		}

	
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
	/** 
	 * 注释：选中后停留一秒才根据位置加载大图
	 */
	private Handler mHandler = new Handler() 
	{
		// Created as a field during construction on the UI thread, so it runs there. It reads num
		// when the message is handled, giving the latest selection.
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case MSG_LOAD_IMG:
				{
					setSupportProgressBarIndeterminateVisibility(true);
					imageSwitcher.setImageDrawable(((MainApplication) getApplication()).getDrawableDault());
					String url = listPics.get(num);
					String fileName = MD5.getMD5Str(url);
					mImageTaskSwitcher.get(0, FileOperation.getSDFolderPath("AppLife/img/"), fileName,
							url);
					break;
				}	
			}
		}
	};
	
	/** 
	 * 注释：判断选中位置是否停留
	 */
	private void GalleryWhetherStop()
	{
		// Captures num, sleeps 1000 ms, and posts only if num is unchanged. For example, selecting
		// 2 and then 3 within a second: the first thread sees 3, not 2, and drops its request; the
		// second thread posts after its own second.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					int index = num;
					Thread.sleep(1000);
					if(index == num)
						mHandler.sendEmptyMessage(MSG_LOAD_IMG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * 图片适配器
	 * 
	 */
	public class ImageAdapter extends BaseAdapter
	{
		/**
		 * Reads the first attribute of the Gallery styleable as the item background resource, or 0
		 * when it is not set.
		 */
		public ImageAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
			mContext = context;
			TypedArray attr = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = attr.getResourceId(0, 0);
		}

		@Override
		public int getCount()
		{
			return listdaBitmaps.size();
		}

		@Override
		public Object getItem(int position)
		{
			// The item is the position itself; getView reads the drawable straight from
			// listdaBitmaps.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the view and holder of a recycled item, so it inflates the layout only when
			// no view is passed in.
			ViewHolder holder;

			// 如果view未被实例化过，缓存池中没有对应的缓存
			if (convertView == null)
			{
				holder = new ViewHolder();
				// 由于我们只需要将XML转化为View，并不涉及到具体的布局，所以第二个参数通常设置为空
				convertView = mInflater.inflate(R.layout.gallery_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.gallery_image);
				holder.img.setBackgroundResource(mGalleryItemBackground);
				convertView.setTag(holder);
			}
			else
			{
				// 复用缓存的ViewHolder
				holder = (ViewHolder) convertView.getTag();
			}
			// Shows the placeholder until this position's thumbnail arrives and
			// notifyDataSetChanged redraws it.
			holder.img.setImageDrawable(listdaBitmaps.get(position));

			return convertView;
		}

		private final class ViewHolder
		{
			public ImageView img;
		}

		private LayoutInflater mInflater;

		private Context mContext;
		int mGalleryItemBackground;
	}

}

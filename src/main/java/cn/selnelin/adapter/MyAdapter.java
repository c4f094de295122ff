/*
 * A SimpleAdapter-like list adapter that binds each map's values to views by key. Strings go to
 * TextViews; Bitmaps and resource ids go to ImageViews; a non-empty string shows a placeholder.
 * LoadImages later swaps those URL strings for downloaded Bitmaps in the same maps and refreshes
 * the adapter, so getView then shows the real picture.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类似 SimpleAdapter 的适配器：文字放入 TextView；Bitmap、图片资源ID放入 ImageView，
 * 尚未下载的图片(网址字符串)先显示默认图片；数据中没有的键对应的控件为空
 */
public class MyAdapter extends BaseAdapter {
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;

	public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		mData = data;
		mInflater = LayoutInflater.from(context);
		// A zero layout switches to the app-grid layout and also replaces from and to, so any keys
		// the caller passed are ignored.
		if (resource == 0) {
			// ListViewAdapter 的两参数构造函数不给布局：用应用格子的图标和名称
			resource = R.layout.gridview_item_main;
			from = new String[] { "icon", "name" };
			to = new int[] { R.id.imgGridIcon, R.id.txtGridText };
		}
		mResource = resource;
		mFrom = from;
		mTo = to;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Reused rows keep their old content, which is why every bound view is overwritten
			// below instead of only being set when data exists.
			convertView = mInflater.inflate(mResource, parent, false);
		}
		Map<String, ?> item = mData.get(position);
		// to 可能比 from 长，多出的控件不绑定
		for (int i = 0; i < mFrom.length && i < mTo.length; i++) {
			View view = convertView.findViewById(mTo[i]);
			if (view == null) {
				continue;
			}
			Object data = item.get(mFrom[i]);
			// TextView is checked first, so TextView subclasses such as Button always get text,
			// never an image.
			if (view instanceof TextView) {
				((TextView) view).setText(data == null ? "" : data.toString());
			} else if (view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				// Example: the value for "icon" can be a Bitmap after a download, an Integer after
				// LoadImages used the default, or still the URL string before either happens.
				if (data instanceof Bitmap) {
					imageView.setImageBitmap((Bitmap) data);
				} else if (data instanceof Integer) {
					imageView.setImageResource((Integer) data);
				} else if (data != null && data.toString().length() > 0) {
					// Any non-empty value that is not a Bitmap or Integer is taken as a URL still
					// waiting for download.
					imageView.setImageResource(R.drawable.default_img);
				} else {
					// Null or empty data clears the image, so a recycled row does not show the
					// previous row's picture.
					imageView.setImageDrawable(null);
				}
			}
		}
		return convertView;
	}

	/**
	 * 下载列表中第 from 项起的图片(key 对应的网址)，下载好后用 Bitmap 替换网址并刷新 adapter；
	 * 没有网址的项放 defaultResId(为0时不放)
	 */
	public static void LoadImages(final List<HashMap<String, Object>> list, int from, final String key,
			final BaseAdapter adapter, int defaultResId) {
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					// Replacing the URL with the Bitmap in the shared map makes the next getView
					// show it. Any exception here, such as a position no longer in the list, is
					// caught and dropped.
					list.get(position).put(key, imageDrawable);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		for (int i = from; i < list.size(); i++) {
			Object url = list.get(i).get(key);
			// Only non-blank strings are downloaded. The position, the SD folder, the MD5 of the
			// URL and the URL itself go to ImageTask.
			if (url instanceof String && ((String) url).trim().length() > 0) {
				mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"), MD5.getMD5Str((String) url), (String) url);
			} else if (defaultResId != 0) {
				// Entries with no URL get the default resource id as an Integer, which getView
				// shows through setImageResource.
				list.get(i).put(key, defaultResId);
			}
		}
	}
}

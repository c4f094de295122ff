/*
 * Grid adapter that shows image paths from the album as square thumbnails and records which ones
 * the user picks here. toggle adds or removes one path in selected, keeps the number picked here
 * plus the images already in PaipaiBitmap.drr within maxPicCount, and then redraws. getView
 * decodes each path once into a reduced bitmap held in thumbs, and marks picked cells with an
 * orange frame.
 */
package cn.selnelin.Paipai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 相册选图的网格适配器
 */
public class ImageSelectViewAdapter extends BaseAdapter {
	/** 最多可选的图片张数(含已选的) */
	public static int maxPicCount = 9;

	private Context context;
	private List<String> paths;
	/** 本次选中的图片路径 */
	public List<String> selected = new ArrayList<String>();
	/**
	 * Decoded thumbnails keyed by path. Nothing in this class removes entries, so a path is
	 * decoded only the first time its cell is drawn.
	 */
	private HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

	public ImageSelectViewAdapter(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	/** 选中或取消选中一张，超过上限时提示 */
	public void toggle(int position) {
		String path = paths.get(position);
		// Deselecting always works. Adding is refused when the images already chosen plus those
		// picked here reach the cap: with 6 in drr, 3 selected and a cap of 9, 6 + 3 >= 9 shows
		// the toast and adds nothing.
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (PaipaiBitmap.drr.size() + selected.size() >= maxPicCount) {
			Toast.makeText(context, "最多只能选择" + maxPicCount + "张图片", Toast.LENGTH_SHORT).show();
		} else {
			selected.add(path);
		}
		// Redraw so that getView repaints the frame of the toggled cell.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is always an ImageView that this method built, so the cast holds.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(150, 150));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		String path = paths.get(position);
		if (!thumbs.containsKey(path)) {
			// 缩小到约150像素
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the width and height, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Sample by the shorter side divided by 150, with a minimum of 1. For a 3000x4000
			// photo, 3000/150 = 20, and the decoder rounds that down to a power of two (16),
			// giving about 187x250. Images under 150 pixels give 0, which becomes 1 (full size).
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 150);
			options.inJustDecodeBounds = false;
			// decodeFile returns null for a file it cannot decode, and that null is cached and
			// drawn as an empty cell.
			thumbs.put(path, BitmapFactory.decodeFile(path, options));
		}
		imageView.setImageBitmap(thumbs.get(path));
		// 选中的加橙色边框
		if (selected.contains(path)) {
			// Padding of 6 leaves a strip of background visible around the image, and that strip
			// is the frame.
			imageView.setPadding(6, 6, 6, 6);
			imageView.setBackgroundColor(0xffff8800);
		} else {
			// Reset both, because a recycled view may still carry the frame of a selected cell.
			imageView.setPadding(0, 0, 0, 0);
			imageView.setBackgroundColor(Color.TRANSPARENT);
		}
		return imageView;
	}
}

/*
 * Builds a scaling ImageTask whose target size is optionally converted from density-independent
 * units to pixels.
 */
package cn.selnelin.control;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ImageTaskInstance {
	
	/**
	 * 根据Activity,是否转换dpi，所需宽，所需高  得到ImageTask
	 * @param activity
	 * @param reqWidth
	 * @param reqHeight
	 * @param isDPI 是否转换
	 * @return
	 */
	public  static ImageTask get(Activity activity, int reqWidth, int reqHeight, boolean isDPI) {
		int tempWidth;
		int tempHeight;
		if (isDPI) {
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int densityDpi = metric.densityDpi;
			// Scales by densityDpi over the 160-dpi baseline, e.g. 100 at 240 dpi gives 150; the
			// cast truncates any fraction.
			tempWidth = (int) (reqWidth * (densityDpi / 160.0));
			tempHeight = (int) (reqHeight * (densityDpi / 160.0));
		}
		else {
			tempWidth = reqWidth;
			tempHeight = reqHeight;
		}
		return new ImageTask(activity, true, tempWidth, tempHeight);
	}
}

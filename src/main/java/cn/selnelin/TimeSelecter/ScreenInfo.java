/*
 * Fills a DisplayMetrics once from the activity's default display at construction and returns its
 * pixel height, so later display changes are not reflected.
 */
package cn.selnelin.TimeSelecter;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class ScreenInfo {
	private DisplayMetrics metrics = new DisplayMetrics();

	public ScreenInfo(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	public int getHeight() {
		return metrics.heightPixels;
	}
}

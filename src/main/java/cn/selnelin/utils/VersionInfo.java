/*
 * Reads this app's version name and returns the empty string if the lookup fails.
 */
package cn.selnelin.utils;

import android.content.Context;

public class VersionInfo {

	/**
	 * 返回当前安装的版本名
	 */
	public static String get(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}

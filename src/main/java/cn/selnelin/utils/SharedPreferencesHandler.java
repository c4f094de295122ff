/*
 * Static accessors for one app-private preferences file; each call looks the file up again, and
 * each write commits before returning.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写应用的配置(CTPProduct)
 */
public class SharedPreferencesHandler {
	private static final String PREFS_NAME = "CTPProduct";

	private static SharedPreferences getPrefs(Context context) {
		// MODE_PRIVATE keeps the file readable by this app only.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		// A missing string reads as the empty string.
		return getString(context, key, "");
	}

	public static String getString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit writes to storage on the calling thread and returns only when it is done.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		// A missing int reads as -1, so a stored -1 cannot be told apart from an absent key.
		return getInt(context, key, -1);
	}

	public static int getInt(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// The boolean getter has no overload without a default, so callers always pass one.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}
}

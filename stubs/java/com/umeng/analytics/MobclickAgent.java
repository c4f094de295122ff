/*
 * STAND-IN for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which can't be had here:
 * the app reports its screens' resume and pause to it; this one records nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

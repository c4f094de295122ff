/*
 * Starts a phone call or another installed app through intents.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommonOperate {

	/**
	 * 直接拨打电话
	 */
	public static void startThePhone(Context context, String phoneNum) {
		// ACTION_CALL dials at once without the dialer's confirmation screen and needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
		context.startActivity(intent);
	}

	/**
	 * 按包名启动已安装的应用
	 */
	public static void startTheAppByPackageName(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// The launch intent is null when the package is missing or has no launcher activity, and
		// then nothing happens.
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}

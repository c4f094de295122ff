/*
 * Checks whether a package is installed and launches the system installer for an APK file.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class APKUtils {

	/**
	 * 手机上是否已安装该应用
	 */
	public static boolean hasTheApp(Context context, String packageName) {
		try {
			// The lookup throws NameNotFoundException when the package is absent, and that case
			// becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 安装APK
	 */
	public static void install(Context context, File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// NEW_TASK lets a context that is not an Activity, such as the application context, start
		// the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

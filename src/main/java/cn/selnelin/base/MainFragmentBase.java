/*
 * Version check shared by main fragments. updateApp reads the installed version, registers a
 * has-new-version and a no-new-version listener on an Updater, then calls checkVersion with the
 * server's version endpoint. With a newer version, a dialog shows the change log and, on confirm,
 * DownloadAPKTask saves the APK under AppLife/download/; otherwise a toast says the app is
 * current.
 */
package cn.selnelin.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.internet.DownloadAPKTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.internet.Updater;
import cn.selnelin.utils.MD5;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * 主界面碎片的基类，提供检查新版本
 */
public class MainFragmentBase extends SherlockFragment {

	/**
	 * 向服务器查询最新版本，有新版本时询问是否下载
	 * 
	 * @param showNoNewVersion
	 *            没有新版本时是否提示(调用者都传 true：总是提示)
	 */
	public void updateApp(boolean showNoNewVersion) {
		final Context context = getActivity();
		int versionCode = 0;
		String versionName = "";
		// If the package lookup fails, version 0 and an empty name are passed to checkVersion.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Updater updater = new Updater(context);
		updater.setonHasNewVersionListener(new Updater.HasNewVersion() {

			@Override
			public void onHasNewVersionListener(String sChangeLog) {
				new AlertDialog.Builder(context).setTitle("提示")
						.setMessage(context.getString(R.string.DownLoadAPK) + "\n" + sChangeLog)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								String url = updater.getStrAPK_URL();
								// The file name is the MD5 of the download URL, so the same URL
								// always maps to the same file name.
								new DownloadAPKTask(context).execute("AppLife/download/",
										MD5.getMD5Str(url) + ".apk", url);
							}
						}).setNegativeButton("取消", null).show();
			}
		});
		updater.setonNONewVersionListener(new Updater.NONewVersion() {

			@Override
			public void onNONewVersionListener() {
				Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			}
		});
		// Both listeners are registered before this call, so whichever outcome it reports has a
		// handler.
		updater.checkVersion(versionCode, versionName,
				InternetHandler.SERVER_URL + "fsr/hytxl.php?act=getNewVersion");
	}
}

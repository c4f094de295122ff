/*
 * Checks a server for a newer app version and downloads the package, reporting results through
 * three optional listener interfaces. checkVersion sends the request on a new thread and parses
 * the JSON reply into the version, download link and changelog fields. It then posts either the
 * has-new or the no-new callback through a Handler bound to the thread that constructed the
 * Updater. downloadAPK hands off to DownLoadFile on another thread and calls the success listener
 * on that worker thread.
 */
package cn.selnelin.internet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.selnelin.utils.SamDebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update it if exist more new version, it depends on the download address and
 * the Jason appointed pattern
 * 
 * 
 */
public class Updater {

	public interface HasNewVersion {
		void onHasNewVersionListener(String sChangeLog);
	}

	public interface NONewVersion {
		void onNONewVersionListener();
	}

	public interface DownloadSuccess {
		void onDownloadSuccessListener();
	}

	// json返回信息的key
	private static final String JSON_KEY_STATUS = "result";
	private static final String JSON_KEY_VERSION = "version";
	private static final String JSON_KEY_DOWNLOAD_LINK = "url";
	private static final String JSON_KEY_DOWNLOAD_UPDATE = "update";
	/**
	 * Handler() binds to the Looper of the constructing thread, so the Updater must be created on
	 * a thread that has one, such as the main thread; posted callbacks run there.
	 */
	private final Handler handler = new Handler();
	private InternetHandler updateInternetHandler;
	private HasNewVersion mHasNewVersion;
	private NONewVersion mNONewVersion;
	private DownloadSuccess mDownloadSuccess;
	// 下载地址
	private String downloadLink;
	// 更新内容
	private String changelog;
	// 版本号
	private int version;
	private Context mContext;
	private String link, text, qrcode;

	public Updater(Context context) {
		mContext = context;
		updateInternetHandler = new InternetHandler(mContext);

	}

	/**
	 * 检查版本
	 * 
	 */
	public void checkVersion(final int curVersionNO, final String curVersionName,
			final String getVersionURI) {

		Thread t = new Thread() {
			public void run() {
				checkVersionOperate(curVersionNO, curVersionName, getVersionURI);
			};
		};

		t.start();
	}

	/**
	 * 下载APK
	 * 
	 * @param folderName
	 *            可执行文件的存放文件夹
	 * @param fileName
	 *            文件名字
	 */
	public void downloadAPK(final String downloadURI,
			final String folderName,final String fileName) {

		SamDebug.println("downloadAPK downloadURI--> " + downloadURI);
		Thread t = new Thread() {
			public void run() {
				DownLoadFile.downLoad(downloadURI, folderName,fileName);
				if (mDownloadSuccess != null) {
					// This runs on the download thread rather than through handler, once downLoad
					// returns without throwing.
					mDownloadSuccess.onDownloadSuccessListener();
				}
			}
		};
		t.start();

	}

	/**
	 * 检查版本
	 * 
	 * @param curVersionNO
	 *            当前版本
	 */
	private void checkVersionOperate(final int curVersionNO, final String curVersionName,
			final String getVersionURI) {
		// Gives this worker thread its own Looper; the callbacks themselves still go through
		// handler.
		Looper.prepare();
		String strVer = "";
		try {
			strVer = updateInternetHandler.getDataByHttpWithIMSI(getVersionURI);
		} catch (Exception e) {
			SamDebug.println("check version erro:" + e.toString());
		}
		
		SamDebug.println("strVer-->" + strVer);
		// An empty reply, whether from a caught exception or an empty body, is only logged, and
		// neither version listener is called.
		if (!strVer.equals("")) {
			try {
				// 解析Json
				parseJSON(strVer);
				// With a server version of 5 and curVersionNO 4, the has-new listener receives the
				// changelog; with 4 or lower it gets no-new. After a fallback parse, version is 1,
				// so any current version of 1 or more reports no new version.
				if (version > curVersionNO) {
					handler.post(new Runnable() {
						public void run() {
							if (mHasNewVersion != null) {
								mHasNewVersion
										.onHasNewVersionListener(changelog);
							}

						}
					});

				} else {
					handler.post(new Runnable() {
						public void run() {
							if (mNONewVersion != null) {
								mNONewVersion.onNONewVersionListener();
							}
						}
					});

				}
			} catch (Exception e) {
				e.printStackTrace();
				SamDebug.println("Updater checkVersion erro-->" + e.toString());
			}

		} else {
			SamDebug.println("Http outtime");

		}

	}

	/**
	 * 解析JSON
	 */
	private void parseJSON(String strVer) {
		JSONObject objVersionInfo;
		try {
			objVersionInfo = new JSONObject(strVer);
			int status = objVersionInfo.getInt(JSON_KEY_STATUS);
			// Only status 1 fills the fields. Any other status, or a missing key or bad JSON
			// (which throws JSONException), resets them all and sets version to 1.
			if (status == 1) {
				version = objVersionInfo.getInt(JSON_KEY_VERSION);
				downloadLink = objVersionInfo.getString(JSON_KEY_DOWNLOAD_LINK);
				changelog = objVersionInfo.getString(JSON_KEY_DOWNLOAD_UPDATE);
			} else {
				version = 1;
				link = "";
				changelog = "";
				text = "";
				qrcode = "";
				downloadLink = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			version = 1;
			link = "";
			changelog = "";
			text = "";
			qrcode = "";
			downloadLink = "";
		}
	}

	/**
	 * 返回APK下载地址
	 */
	public String getStrAPK_URL() {
		// Null until a check has parsed a reply, and empty after a fallback parse.
		return downloadLink;
	}

	/**
	 * The listeners are plain fields that are read later from the handler's thread or from the
	 * download thread.
	 */
	public void setonHasNewVersionListener(HasNewVersion hasNewVersion) {
		mHasNewVersion = hasNewVersion;
	}

	public void setonNONewVersionListener(NONewVersion noNewVersion) {
		mNONewVersion = noNewVersion;
	}

	public void setonDownloadSuccessListener(DownloadSuccess downloadSuccess) {
		mDownloadSuccess = downloadSuccess;
	}
}

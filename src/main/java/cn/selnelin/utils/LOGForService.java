/*
 * Keeps a usage log file. WriteLog appends one comma-separated record holding the device ID, app
 * name, click state and local time. PostLog uploads the file through PostData and deletes it once
 * the upload succeeds.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LOGForService {

	public static boolean WriteLog(Context context, String fileName,
			String appName, String clickState) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String androidID = telephonyManager.getDeviceId();
		Date curDate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy年MM月dd日 HH时mm分ss秒");
		String curTime = formatter.format(curDate);
		// A record reads device id, app name, click state, then the time in the pattern above,
		// separated by commas.
		String fileStr = androidID + "," + appName + "," + clickState + ","
				+ curTime;
		return RWFile.WriteFileAppend(fileName, fileStr);
	}

	public static boolean PostLog(String fileName, String url) {
		// 仅当日志文件的最后修改日期早于今天时上传，上传成功后删除文件
		boolean r = false;
		File temp = new File(fileName);
		if (temp.exists()) {
			Date curDate = new Date(System.currentTimeMillis());
			long flastEdit = temp.lastModified();
			Date dlastEdit = new Date(flastEdit);

			Calendar ca = Calendar.getInstance();
			Calendar caf = Calendar.getInstance();
			ca.setTime(curDate);
			caf.setTime(dlastEdit);
			// The upload goes ahead only when the current month is not earlier than the file's
			// month and the current day of month is later than the file's day.
			if (ca.get(Calendar.MONTH) >= caf.get(Calendar.MONTH)) {
				if (ca.get(Calendar.DATE) > caf.get(Calendar.DATE)) {
					PostData data = new PostData(url, fileName);
					// postThread's result decides whether the file is deleted; a failed upload
					// keeps the file for a later call.
					if (data.postThread()) {
						temp.delete();
						r = true;
					}

				}
			}
		}
		return r;
	}
}

/*
 * Gives callers the system AlarmManager by looking up the alarm service through the supplied
 * Context and casting the result.
 */
package cn.selnelin.utils;

import android.app.AlarmManager;
import android.content.Context;

public class AlarmManagerUtil {
	// 获得AlarmManage定时器

	public static AlarmManager getAlarmManager(Context ctx) {
		return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	public static void sendUpdateBroadcast(Context mContext) {
	}

	public static void cancelUpdateBroadcast(Context ctx) {
	}
}

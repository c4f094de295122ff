/*
 * Turns text that holds six numbers in the order year, month, day, hour, minute, second into Unix
 * seconds in the device's default time zone.
 */
package cn.selnelin.utils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SamDate {

	/**
	 * 把日期时间文字(如"2015年06月30日23时59分59秒")转成时间戳(秒)
	 * 
	 * @return 依次取出年、月、日、时、分、秒的数字；格式不对时返回""
	 */
	public static String getTimestamp(String dateStr) {
		Matcher m = Pattern.compile("\\d+").matcher(dateStr);
		int[] f = new int[6];
		int n = 0;
		// Text between the numbers is ignored, and numbers after the sixth are never read.
		while (n < 6 && m.find()) {
			f[n++] = Integer.parseInt(m.group());
		}
		if (n < 6) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar months start at zero, hence the minus one.
		calendar.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
		return String.valueOf(calendar.getTimeInMillis() / 1000);
	}
}

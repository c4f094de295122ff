/*
 * Appends the IMSI saved in shared preferences to a URL as a query parameter, joining with '&'
 * when the URL already contains '?' and with '?' otherwise.
 */
package cn.selnelin.utils;

import android.content.Context;

public class AddIMSI {

	public static String add(Context context, String url){
		if (url.contains("?")) {
			url += "&IMSI=" + SharedPreferencesHandler.getString(context, "IMSI");
		} else {
			url += "?IMSI=" + SharedPreferencesHandler.getString(context, "IMSI");
		}
		SamDebug.println("add url --->" + url);
		return url;
	}
}

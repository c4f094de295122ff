package cn.selnelin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo {

	public static String getIMSI(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext		
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		return imsi;
	}
	
	public static String getAndroidId(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext		
				.getSystemService(Context.TELEPHONY_SERVICE);
		String aid = tm.getDeviceId();
		return aid;
	}
}

package cn.selnelin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo {

	/**
	 * Each method looks up the telephony service again through the given Context; this one returns
	 * the subscriber IMSI and the other returns the device identifier.
	 */
	public static String getIMSI(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext		
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	
	public static String getAndroidId(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext		
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}

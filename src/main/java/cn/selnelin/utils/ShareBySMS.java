/*
 * Opens the SMS compose screen with the given text filled in.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareBySMS {

	/**
	 * 打开短信编辑界面，内容为要分享的文字
	 */
	public static void share(Context context, String smsBody) {
		// The bare "smsto:" URI leaves the recipient empty for the user to fill in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", smsBody);
		context.startActivity(intent);
	}
}

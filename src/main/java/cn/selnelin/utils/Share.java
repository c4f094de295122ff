/*
 * Opens the system share chooser with a subject and plain text.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class Share {

	/**
	 * 调用系统的分享选择框，分享文字和链接
	 * 
	 * @param imageUrl
	 *            图片地址(系统文字分享不带图片)
	 */
	public static void ShowShare(Context context, String title, String text,
			String imageUrl, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// A null or empty url leaves the text unchanged; otherwise the url follows the text after
		// one space.
		intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? text : text + " " + url);
		context.startActivity(Intent.createChooser(intent, "分享"));
	}
}

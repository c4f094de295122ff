/*
 * Watches for SMS changes and, on each change, reads the newest inbox message and puts its first
 * run of four to eight digits into the given input field.
 */
package cn.selnelin.utils;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 监听短信数据库，把收到的短信中的验证码填入输入框
 */
public class SmsContent extends ContentObserver {
	private Activity mActivity;
	private EditText mVerifyText;

	public SmsContent(Activity activity, Handler handler, EditText verifyText) {
		// onChange runs on this handler's thread, and setText touches a view, so the handler must
		// belong to the main thread.
		super(handler);
		mActivity = activity;
		mVerifyText = verifyText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// 取收件箱中最新的一条短信
		Cursor cursor = mActivity.getContentResolver().query(
				Uri.parse("content://sms/inbox"), new String[] { "body" },
				null, null, "date desc");
		// A null cursor means the query could not run, so there is nothing to fill in.
		if (cursor == null) {
			return;
		}
		if (cursor.moveToFirst()) {
			String body = cursor.getString(cursor.getColumnIndex("body"));
			// The first matching run wins, and a longer run is cut to eight digits: in "code
			// 123456789" the match is 12345678.
			Matcher m = Pattern.compile("\\d{4,8}").matcher(body);
			if (m.find()) {
				mVerifyText.setText(m.group());
			}
		}
		cursor.close();
	}
}

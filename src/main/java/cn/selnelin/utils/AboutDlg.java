/*
 * Shows a message dialog with one confirm button; the second overload adds a share button that
 * passes the supplied text, with the same Context, to ShareBySMS.share.
 */
package cn.selnelin.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AboutDlg {
	public static void show(Context mContext,String title,String message){
		new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
		.setPositiveButton("确定",null).show();
	}
	
	/**
	 * The parameters are final so that the anonymous click listener can capture the Context and
	 * the share text.
	 */
	public static void show(final Context mContext,final String title,final String message,final String shareSMSContent){
		new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
		.setPositiveButton("确定",null)
		.setNegativeButton("分享", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareBySMS.share(mContext, shareSMSContent);			
			}
		}).show();
	}
}

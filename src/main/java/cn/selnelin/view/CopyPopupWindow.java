/*
 * Shows a small focusable popup with a copy label at given window coordinates; tapping the label
 * copies the text to the clipboard, shows a toast and closes the popup.
 */
package cn.selnelin.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 长按文字后弹出的"复制"小窗，点击把文字复制到剪贴板
 */
public class CopyPopupWindow {

	/**
	 * @param viewId
	 *            弹窗所依附的控件ID
	 * @param x
	 *            弹窗的横坐标
	 * @param y
	 *            弹窗的纵坐标
	 * @param text
	 *            要复制的文字
	 */
	public void showPopupWindow(final Context context, int viewId, int x, int y, final String text) {
		// The context must be an Activity, because any other context fails this cast.
		Activity activity = (Activity) context;
		View parent = activity.findViewById(viewId);
		if (parent == null) {
			// When viewId is not in the layout, the window's decor view is used, so the popup
			// still has a window to attach to.
			parent = activity.getWindow().getDecorView();
		}

		TextView copyView = new TextView(context);
		copyView.setText("复制");
		copyView.setTextColor(Color.WHITE);
		// Padding is in pixels, so the popup's size depends on screen density.
		copyView.setPadding(30, 15, 30, 15);

		// Being focusable lets the popup receive the back key and close on outside touches.
		final PopupWindow popupWindow = new PopupWindow(copyView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set because some platform releases dismiss on outside touches
		// only when the popup has one.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xcc000000));
		popupWindow.setOutsideTouchable(true);
		copyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
				Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
				// The popup is closed after copying, so each popup copies once.
				popupWindow.dismiss();
			}
		});
		// LEFT|TOP gravity makes x and y offsets from the window's top-left corner.
		popupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x, y);
	}
}

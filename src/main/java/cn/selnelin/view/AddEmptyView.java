/*
 * Sets a new text view that shows msg as the empty view of a pull-to-refresh list.
 */
package cn.selnelin.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 给列表加上"列表为空"时显示的文字
 */
public class AddEmptyView {

	/**
	 * @param emptyView
	 *            调用者的字段(总是null)，显示文字的控件在这里新建
	 * @param msg
	 *            列表为空时显示的文字
	 */
	public static void Add(Context context, TextView emptyView, PullToRefreshListView listView, String msg) {
		// A fresh view is created on each call, and the list is what keeps it.
		emptyView = new TextView(context);
		// 居中显示在列表中
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		emptyView.setText(msg);
		// The list shows this view in place of its rows while the adapter is empty.
		listView.setEmptyView(emptyView);
	}
}

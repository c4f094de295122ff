/*
 * Lists notices with picture, title and time through MyAdapter's key binding, then adds an unread
 * marker for rows whose "weidu" value is "1".
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.selnelin.applife.R;

import java.util.HashMap;
import java.util.List;

/**
 * 公告列表：图片、标题、时间，未读(weidu 为 1)的公告显示未读标记
 */
public class NoticeListAdapter extends MyAdapter {
	public NoticeListAdapter(Context context, List<HashMap<String, Object>> noticesList) {
		super(context, noticesList, R.layout.notice_item_layout,
				new String[] { "noticeaddr", "noticeTitle", "noticeTime" },
				new int[] { R.id.mainImageView, R.id.titleTextView, R.id.timeTextView });
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView unreadImageView = (ImageView) view.findViewById(R.id.unreadImageView1);
		// Every row map must contain "weidu"; a missing key makes toString throw.
		if (((HashMap<?, ?>) getItem(position)).get("weidu").toString().equals("1")) {
			unreadImageView.setImageResource(R.drawable.unread_bg);
		} else {
			// Cleared explicitly because a recycled row may still show the previous row's unread
			// marker.
			unreadImageView.setImageDrawable(null);
		}
		return view;
	}
}

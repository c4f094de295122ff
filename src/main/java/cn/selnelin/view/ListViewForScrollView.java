/*
 * A vertical LinearLayout that creates one child per adapter item, so every row keeps its full
 * height inside a scroll container. Rows are not recycled. Refresh rebuilds all rows, while
 * notifyChange only appends rows for items past the current child count, and setAdapter must come
 * before either.
 */
package cn.selnelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 放在 ScrollView 中的列表：每一项都作为子控件竖直排开，全部显示
 */
public class ListViewForScrollView extends LinearLayout {
	private ListAdapter mAdapter;
	private MyOnItemClickListener mOnItemClickListener;

	public interface MyOnItemClickListener {
		/**
		 * The parameter o receives mAdapter.getItem(position).
		 */
		void onItemClick(ViewGroup parent, View view, int position, Object o);
	}

	public ListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		Refresh();
	}

	public void setOnItemClickListener(MyOnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/** 清空后按适配器的数据重新生成全部项 */
	public void Refresh() {
		removeAllViews();
		// Clearing first makes the loop below start at zero and build every row.
		notifyChange();
	}

	/** 只把适配器中新增的项加到末尾 */
	public void notifyChange() {
		// Existing children are kept: with 5 children and 8 items, only positions 5 to 7 are
		// created, so removed or changed items need Refresh.
		for (int i = getChildCount(); i < mAdapter.getCount(); i++) {
			final int position = i;
			// A null convertView means the adapter builds a new view each time.
			View view = mAdapter.getView(position, null, this);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after the rows exist still
					// works.
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(ListViewForScrollView.this, v, position,
								mAdapter.getItem(position));
					}
				}
			});
			addView(view);
		}
	}
}

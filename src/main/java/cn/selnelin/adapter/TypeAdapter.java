/*
 * Shows category names in a plain one-line list and paints the selected row gray. The selected row
 * comes from setSelectItem.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import cn.selnelin.applife.R;

import java.util.HashMap;
import java.util.List;

/**
 * 分类列表：显示分类名称(name)，选中的分类高亮
 */
public class TypeAdapter extends MyAdapter {
	// 选中的位置，-1 表示没有选中
	private int mSelectItem = -1;

	public TypeAdapter(Context context, List<HashMap<String, Object>> typeList) {
		super(context, typeList, android.R.layout.simple_list_item_1, new String[] { "name" },
				new int[] { android.R.id.text1 });
	}

	/**
	 * Only stores the index; the caller must call notifyDataSetChanged for the list to repaint.
	 */
	public void setSelectItem(int selectItem) {
		mSelectItem = selectItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The background is set on every row, so recycled rows lose a previous highlight. The
		// default of -1 matches no position, so no row is highlighted at first.
		view.setBackgroundColor(position == mSelectItem ? view.getResources().getColor(R.color.gray)
				: Color.TRANSPARENT);
		return view;
	}
}

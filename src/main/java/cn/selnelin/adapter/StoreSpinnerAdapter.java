/*
 * Backs the store category and sort spinners with SimpleAdapter's standard key-to-view binding,
 * passing data, layout, keys and view ids straight to the superclass.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 商户分类、排序下拉框的适配器
 */
public class StoreSpinnerAdapter extends SimpleAdapter {

	/**
	 * @param which
	 *            第几个下拉框：0 一级分类，1 二级分类，2 排序
	 */
	public StoreSpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int which) {
		super(context, data, resource, from, to);
	}
}

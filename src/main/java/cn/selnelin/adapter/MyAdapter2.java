package cn.selnelin.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 与 MyAdapter 相同的列表适配器
 */
public class MyAdapter2 extends MyAdapter {

	public MyAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

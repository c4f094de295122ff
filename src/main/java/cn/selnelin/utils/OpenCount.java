/*
 * Counts app opens in a list of maps keyed by id and count, saving the list through
 * RWList.WriteList under the name open after every change.
 */
package cn.selnelin.utils;

import java.util.HashMap;
import java.util.List;

public class OpenCount {
	/**
	 * 统计应用打开次数
	 * 
	 * @param list
	 * @param id
	 *            应用ID
	 */
	public static void opencount(List<HashMap<String, Object>> list, Object id) {
		String COUNT = "count";
		String ID = "id";
		if (list.size() != 0) {
			for (int i = 0; i < list.size(); i++) {
				// containsValue compares id against every value in the map, including the count.
				if(list.get(i).containsValue(id)){
					// An Integer's hashCode equals its value, so a count of 3 becomes 4.
					list.get(i).put(COUNT, list.get(i).get(COUNT).hashCode() + 1);
					RWList.WriteList("open", list);
					return;
				}
			}
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(ID, id);
		map.put(COUNT, 1);
		list.add(map);
		RWList.WriteList("open", list);
		return;
	}
}

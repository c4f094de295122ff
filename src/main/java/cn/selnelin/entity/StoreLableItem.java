/*
 * Holds a parent label's ID and name with two lists of key/value maps for its child items and
 * orders; the constructor gives both lists empty instances.
 */
package cn.selnelin.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreLableItem {
	
	public int parentLableID;                         //上一级LableID
	public String parentLableName;                    //上一级名称
	public List<HashMap<String, Object>> itemList;    //下一级的item列表
	public List<HashMap<String, Object>> orderList;   //下一级的订单列表
	
	
	public StoreLableItem() {
		itemList = new ArrayList<HashMap<String,Object>>();
		orderList = new ArrayList<HashMap<String,Object>>();
	}
}

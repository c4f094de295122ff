/*
 * Serializable group record: a parent name and ID plus one key-value map per child item, which the
 * adapters display and RWTree stores.
 */
package cn.selnelin.zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 树形UI的数据结构
 *
 */
public class Tree implements Serializable {
	public List<HashMap<String, Object>> node;
	public Object   parentName;
	public Object   parentID;
	public Tree(){
		node = new ArrayList<HashMap<String, Object>>();
	}
}

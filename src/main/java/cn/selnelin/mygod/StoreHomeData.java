/*
 * Serializable holder for one store's home-page data: name, coordinates kept as strings, images,
 * intro, contact details, a latest-message list, a favorite flag and counters.
 */
package cn.selnelin.mygod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreHomeData implements Serializable {
	/**
	 * Strings and lists start empty rather than null.
	 */
	public String storeName = new String();
	public String lon = new String();
	public String lat = new String();
	public int ID;// 店铺ID
	public String storeLogo = new String();;
	public String storeBG = new String();;
	public String storeIntro = new String();;
	public String storePhoneNum = new String();;
	public String storeAddr = new String();;
	public String storeBigLogo = new String();;
	/**
	 * Serializing this object also needs every value stored in these maps to be serializable.
	 */
	public List<HashMap<String, Object>> storeMessageList = new ArrayList<HashMap<String, Object>>();;// 店铺最新消息
	
	public boolean hasStowed;// 是否收藏了该店铺
	public int calledCount;//店铺点评数
	public int stowedCount;//店铺收藏数
	public int visitCount;//店铺访问量

	public List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();// 缓存数据
	
}

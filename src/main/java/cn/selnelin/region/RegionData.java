/*
 * Serializable holder for a region's id, name, notice link, URL, image, notice texts and its
 * stores, with each store kept as a key-value map.
 */
package cn.selnelin.region;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegionData implements Serializable {
	public Object regionId;
	public Object regionName;
	public Object regionNoticeUrl;
	public String regionUrl = new String();
	public String regionImage = new String();
	public String[] regionNotices;
	public List<HashMap<String, Object>> storeList = new ArrayList<HashMap<String, Object>>();
}

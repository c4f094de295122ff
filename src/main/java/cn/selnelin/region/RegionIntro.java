/*
 * Serializable holder describing a region's id, name, image, description and management, plus its
 * nearby regions as key-value maps.
 */
package cn.selnelin.region;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegionIntro implements Serializable {
	public Object regionId;
	public Object regionName;
	public Object regionImage;
	public Object regionDescribe;
	public Object regionManage;
	public List<HashMap<String, Object>> nearbyRegionList = new ArrayList<HashMap<String, Object>>();
}

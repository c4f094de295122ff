/*
 * Turns a JSON array of shop details into one map per element, appended to the caller's list. Ten
 * fields are copied as they are, and the "bdlatlng" value is split into lat and long entries.
 */
package cn.selnelin.control;

import android.content.Context;

import cn.selnelin.utils.SamDebug;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoDetailData {
	//解析JSON对应的键名
	private final static String JSON_KEY_NAME = "name";
	private final static String JSON_KEY_ADDRESS = "addr";
	private final static String JSON_KEY_ZIPCODE = "yb";
	private final static String JSON_KEY_AREA = "area";
	private final static String JSON_KEY_BUSINESS = "jyfw";
	private final static String JSON_KEY_TEL = "num";
	private final static String JSON_KEY_MOBILE = "mobile";
	private final static String JSON_KEY_BZ = "bz";
	private final static String JSON_KEY_AD = "ad";
	private final static String JSON_KEY_EMAIL = "email";
	private final static String JSON_KEY_BDLATLNG = "bdlatlng";
	
	//存放list数据对应的键名
	public static final String LIST_KEY_NAME = "name";
	public static final String LIST_KEY_ADDRESS = "addr";
	public static final String LIST_KEY_ZIPCODE = "yb";
	public static final String LIST_KEY_AREA = "area";
	public static final String LIST_KEY_BUSINESS = "jyfw";
	public static final String LIST_KEY_TEL = "num";
	public static final String LIST_KEY_MOBILE = "mobile";
	public static final String LIST_KEY_BZ = "bz";
	public static final String LIST_KEY_AD = "ad";
	public static final String LIST_KEY_EMAIL = "email";
	public static final String LIST_KEY_LAT = "lat";
	public static final String LIST_KEY_LONG = "long";
	
	/**
	 * 解析商店信息详情的json字符串
	 */
	public static void parse(Context mContext, String strJSON, List<HashMap<String, Object>> listDatas) {
		// Entries are appended and never cleared here, so callers decide whether a new parse
		// replaces earlier rows.
		try {
			HashMap<String, Object> hashMap;
			JSONObject objDetail;
			// A malformed string throws JSONException, which is caught below, and the list is left
			// untouched.
			JSONArray arrDetail = new JSONArray(strJSON);
			for (int i = 0; i < arrDetail.length(); i++) {
				objDetail = arrDetail.getJSONObject(i);
				hashMap = new HashMap<String, Object>();
				// get throws for an absent key, so each of the eleven keys read is required; a
				// missing one ends parsing, and the maps already added stay in the list.
				hashMap.put(LIST_KEY_NAME, objDetail.get(JSON_KEY_NAME));
				hashMap.put(LIST_KEY_ADDRESS, objDetail.get(JSON_KEY_ADDRESS));
				hashMap.put(LIST_KEY_ZIPCODE, objDetail.get(JSON_KEY_ZIPCODE));
				hashMap.put(LIST_KEY_AREA, objDetail.get(JSON_KEY_AREA));
				hashMap.put(LIST_KEY_BUSINESS, objDetail.get(JSON_KEY_BUSINESS));
				hashMap.put(LIST_KEY_TEL, objDetail.get(JSON_KEY_TEL));
				hashMap.put(LIST_KEY_MOBILE, objDetail.get(JSON_KEY_MOBILE));
				hashMap.put(LIST_KEY_BZ, objDetail.get(JSON_KEY_BZ));
				hashMap.put(LIST_KEY_AD, objDetail.get(JSON_KEY_AD));
				hashMap.put(LIST_KEY_EMAIL, objDetail.get(JSON_KEY_EMAIL));
				//解析经纬度---
				String tempLatLng = (String) objDetail.get(JSON_KEY_BDLATLNG);
				SamDebug.println("tempLatLng-->" + tempLatLng);
				if(tempLatLng != null && !tempLatLng.equals("")) {
					// Expects "lat,long", e.g. "30.5,114.3" gives lat "30.5" and long "114.3".
					String[] tempArr = tempLatLng.split(",");
					// Any other part count adds neither key, unlike an empty value, which stores
					// empty strings for both.
					if (tempArr.length == 2) {
						hashMap.put(LIST_KEY_LAT, tempArr[0]);
						hashMap.put(LIST_KEY_LONG, tempArr[1]);
					}
				}
				else {
					hashMap.put(LIST_KEY_LAT, "");
					hashMap.put(LIST_KEY_LONG, "");
				}
				listDatas.add(hashMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Fetches JSON from the server through InternetHandler.getDataByHttpNew, parses it with org.json
 * and copies the fields into holders the caller passes in (RegionData, RegionIntro, StoreData,
 * maps and lists) or into shared preferences. Two helpers then open ImageMixTextActivity for a
 * clicked notice or store. The parsing methods are static, build a new InternetHandler per call
 * and report success as a boolean: a caught exception from a missing key, wrong type or bad JSON
 * becomes false, and the holder keeps whatever fields were set before the failure. Store-list
 * parsing also writes the shared static MoreFragment.totalUnread_StoreOrder, and the storeId,
 * storeName and url keys written here are what onItemClick reads back.
 */
package cn.selnelin.control;

import android.content.Context;
import android.content.Intent;

import cn.selnelin.applife.ImageMixTextActivity;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.MoreFragment;
import cn.selnelin.region.RegionData;
import cn.selnelin.region.RegionIntro;
import cn.selnelin.region.StoreData;
import cn.selnelin.utils.PhoneInfo;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDataFromServer {
	public static boolean GetUID(Context con,String URL) {
		InternetHandler ih = new InternetHandler(con);
		
		// The identifier sent to the server is the Android id followed by the IMSI. Only an empty
		// result skips the request.
		String IMEI = PhoneInfo.getAndroidId(con) + PhoneInfo.getIMSI(con);
		if (!IMEI.equals("")) {
			String data_uid = ih.getDataByHttpNew(URL, "&identify=" + IMEI);
			try {
				JSONObject jsonobj = new JSONObject(data_uid);
				// A response without "UID", or with an empty one, counts as failure and leaves the
				// stored preference untouched.
				if (!jsonobj.has("UID") || jsonobj.getString("UID").equals(""))
					return false;
				String cookie = jsonobj.getString("UID");
				if (!cookie.equals(""))
					SharedPreferencesHandler.putString(con, "UID", cookie);
			} catch (Exception E) {
				E.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}
	public static boolean GetRegionData(Context con,RegionData regionData,String URL,String LonLat) {
		boolean flag = false;
		InternetHandler ih = new InternetHandler(con);
		// The coordinate string is sent as-is after "&lonlat=", so the caller must format it the
		// way the server expects.
		String data_region = ih.getDataByHttpNew(URL, "&lonlat=" + LonLat);
		try {
			JSONObject jsonobj = new JSONObject(data_region);
			
			// These scalar fields are assigned one at a time, so a missing key partway through
			// leaves the earlier fields updated and the later ones unchanged.
			regionData.regionId = jsonobj.getInt("regionId");
			regionData.regionName =jsonobj.getString("regionName");
			regionData.regionNoticeUrl = jsonobj.getString("regionNoticeUrl");
			regionData.regionUrl = jsonobj.getString("url");
			regionData.regionImage = jsonobj.getString("regionImage");
			
			JSONArray regionNotice = jsonobj.getJSONArray("regionNotice");
			
			// The notice array is replaced with one sized to this response, so earlier titles are
			// dropped. Only the "title" of each notice is kept.
			regionData.regionNotices = new String[regionNotice.length()];
			for(int i= 0; i < regionNotice.length(); i++) {
				JSONObject tmp = regionNotice.getJSONObject(i);
				regionData.regionNotices[i] = tmp.getString("title");
			}
			
			JSONArray store = jsonobj.getJSONArray("store");
			// Store maps are appended to regionData.storeList without clearing it, so calling this
			// twice on the same object gives duplicate entries. Here storeId is put as an Integer.
			for(int i= 0; i < store.length(); i++) {
				JSONObject tmp = store.getJSONObject(i);
				HashMap<String,Object> map = new HashMap<String,Object>();
			    map.put("storeId", tmp.getInt("storeId"));
			    map.put("storeName", tmp.getString("storeName"));
			    map.put("storeImage", tmp.getString("storeImage"));
			    map.put("storeNewsNum", tmp.getInt("storeNewsNum"));
			    map.put("NewNewsId", tmp.getInt("NewNewsId"));
			    map.put("url", tmp.getString("url"));
			    map.put("NewNews", tmp.getString("NewNews"));
			    regionData.storeList.add(map);
			}
			flag = true;
		} catch (Exception E) {
			E.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Does the same parsing as GetRegionData, but the whole query is in the URL and no extra
	 * parameter is sent.
	 */
	public static boolean GetRegionDataByURL(Context con,RegionData regionData,String URL) {
		boolean flag = false;
		InternetHandler ih = new InternetHandler(con);
		String data_region = ih.getDataByHttpNew(URL, "");
		try {
			JSONObject jsonobj = new JSONObject(data_region);
			
			regionData.regionId = jsonobj.getInt("regionId");
			regionData.regionName =jsonobj.getString("regionName");
			regionData.regionNoticeUrl = jsonobj.getString("regionNoticeUrl");
			regionData.regionUrl = jsonobj.getString("url");
			regionData.regionImage = jsonobj.getString("regionImage");
			
			JSONArray regionNotice = jsonobj.getJSONArray("regionNotice");
			
			regionData.regionNotices = new String[regionNotice.length()];
			for(int i= 0; i < regionNotice.length(); i++) {
				JSONObject tmp = regionNotice.getJSONObject(i);
				regionData.regionNotices[i] = tmp.getString("title");
			}
			
			JSONArray store = jsonobj.getJSONArray("store");
			for(int i= 0; i < store.length(); i++) {
				JSONObject tmp = store.getJSONObject(i);
				HashMap<String,Object> map = new HashMap<String,Object>();
			    map.put("storeId", tmp.getInt("storeId"));
			    map.put("storeName", tmp.getString("storeName"));
			    map.put("storeImage", tmp.getString("storeImage"));
			    map.put("storeNewsNum", tmp.getInt("storeNewsNum"));
			    map.put("NewNewsId", tmp.getInt("NewNewsId"));
			    map.put("url", tmp.getString("url"));
			    map.put("NewNews", tmp.getString("NewNews"));
			    regionData.storeList.add(map);
			}
			flag = true;
		} catch (Exception E) {
			E.printStackTrace();
		}
		return flag;
	}
	public static boolean GetRegionIntro(Context con,RegionIntro regionIntro,String URL,String param) {
		boolean flag = false;
		InternetHandler ih = new InternetHandler(con);
		String data_intro = ih.getDataByHttpNew(URL, param);
		try {
			JSONObject jsonobj = new JSONObject(data_intro);
			
			regionIntro.regionId = jsonobj.getInt("regionId");
			regionIntro.regionName = jsonobj.getString("regionName");
			regionIntro.regionImage = jsonobj.getString("regionImage");
			regionIntro.regionManage = jsonobj.getString("regionManage");
			regionIntro.regionDescribe = jsonobj.getString("regionDescribe");
			
			// Each nearby region becomes a map with regionName, regionImage and Url, appended to
			// the existing list.
			JSONArray nearbyRegionJson = jsonobj.getJSONArray("NearbyRegion");
			for(int i = 0; i < nearbyRegionJson.length(); i++) {
				JSONObject tmp = nearbyRegionJson.getJSONObject(i);
				HashMap<String,Object> map = new HashMap<String,Object>();
			    map.put("regionName", tmp.getString("regionName"));
			    map.put("regionImage", tmp.getString("regionImage"));
				map.put("Url", tmp.getString("Url"));
			    regionIntro.nearbyRegionList.add(map);
			}
			flag = true;
		} catch (Exception E) {
			E.printStackTrace();
		}
		return flag;
	}
	public static boolean GetStoreData(Context con,StoreData storeData,String URL,String param) {
		boolean flag = false;
		InternetHandler ih = new InternetHandler(con);
		String data_store = ih.getDataByHttpNew(URL, param);
		try {
			JSONObject jsonobj = new JSONObject(data_store);
			storeData.storeId = jsonobj.getInt("storeId");
			storeData.storeName = jsonobj.getString("storeName");
			JSONArray store = jsonobj.getJSONArray("News");
			
			// News entries are appended in server order to storeMessageList.
			for(int i = 0; i < store.length(); i++) {
				JSONObject tmp = store.getJSONObject(i);
				HashMap<String,Object> map = new HashMap<String,Object>();
			    map.put("NewsId", tmp.getInt("NewsId"));
			    map.put("NewsTitle", tmp.getString("NewsTitle"));
			    map.put("NewsTime", tmp.getString("NewsTime"));
			    map.put("NewsContent", tmp.getString("NewsContent"));
				map.put("thumb", tmp.getString("thumb"));
				map.put("image", tmp.getString("image"));
				
			    storeData.storeMessageList.add(map);
			    // newestMsgId is taken from the first entry. With an empty "News" array it keeps
			    // its previous value.
			    if(i == 0)
			    	storeData.newestMsgId = tmp.getInt("NewsId");
			}
			flag = true;
		} catch (Exception E) {
			E.printStackTrace();
		}
		return flag;
	}

	/**
	 * tmpOrderViewCount is an output parameter: element 0 receives "ddcountview", so the array
	 * needs at least one slot. When isReflash is true, the entries already in storeList are
	 * updated in place by index. Otherwise new maps are appended.
	 */
	public static boolean GetMyStoresList(Context con,int[] tmpOrderViewCount,List<HashMap<String,Object>> storeList, String URL, String param, boolean isReflash)
	{
		InternetHandler ih = new InternetHandler(con);
		String data_store = ih.getDataByHttpNew(URL, param);
		SamDebug.println("GetMyStoresList URL_->" + URL+param);
		SamDebug.println(data_store);
		try 
		{
			JSONObject jsonobj = new JSONObject(data_store);
			tmpOrderViewCount[0] = jsonobj.getInt("ddcountview");
			JSONArray gps = jsonobj.getJSONArray("myStore");
			// The total is reset before the loops add to it. For two stores with dingdancount 3
			// and 2 it ends at 5.
			MoreFragment.totalUnread_StoreOrder = 0;
			if(isReflash)
			{
				// Refresh mode matches JSON element i to storeList entry i. It needs storeList to
				// hold at least as many entries as the response, in the same order, or get(i)
				// throws and the method returns false.
				for(int i = 0; i < gps.length(); i++) 
				{
					// Entries without a "dingdancount" key are neither updated nor counted in the
					// total.
					if(storeList.get(i).containsKey("dingdancount"))
					{
						JSONObject tmp = gps.getJSONObject(i);
						
						// A missing or null "pingcount" becomes 0, so storeCommentUnread is always
						// an Integer.
						if(tmp.has("pingcount")&&!tmp.isNull("pingcount"))
							storeList.get(i).put("storeCommentUnread", tmp.getInt("pingcount"));
						else
							storeList.get(i).put("storeCommentUnread", 0);
						storeList.get(i).put("dingdancount", tmp.getInt("dingdancount"));
						storeList.get(i).put("status", tmp.getInt("status"));
						MoreFragment.totalUnread_StoreOrder += tmp.getInt("dingdancount");
					}
				}
			}
			else 
			{
				for(int i = 0; i < gps.length(); i++) 
				{
					JSONObject tmp = gps.getJSONObject(i);
					HashMap<String,Object> map = new HashMap<String,Object>();
				    // In this list storeId is stored as a String, while GetRegionData stores an
				    // Integer. onItemClick copes with both by calling toString.
				    map.put("storeId", tmp.getString("storeId"));
				    map.put("storeName", tmp.getString("storeName"));
				    map.put("storeImage", tmp.getString("storeImage"));
				    map.put("storeStyle", tmp.getInt("storestyle"));
				    
					// "storeUrl" is put only when the server sends a non-null value. Readers must
					// handle the key being absent.
					if(tmp.has("storeurl")&&!tmp.isNull("storeurl"))
						map.put("storeUrl", tmp.getString("storeurl"));
					
					map.put("storeStyle", tmp.getInt("storestyle"));
					
					if(tmp.has("pingcount")&&!tmp.isNull("pingcount"))
						map.put("storeCommentUnread", tmp.getInt("pingcount"));
					else
						map.put("storeCommentUnread", 0);
					
				    map.put("dingdancount", tmp.getInt("dingdancount"));
				    map.put("status", tmp.getInt("status"));
					MoreFragment.totalUnread_StoreOrder += tmp.getInt("dingdancount");
				    storeList.add(map);
				}
			}
			return true;
		} catch (Exception E) {
			E.printStackTrace();
		}
		return false;
	}
	public static boolean GetMySingleStoreInfo(Context con,String URL,HashMap<String,String> map,String id)
	{
		InternetHandler ih = new InternetHandler(con);
		// The id is sent as "&id=" plus the value given.
		String data_store = ih.getDataByHttpNew(URL, "&id="+id);
		try {
			JSONObject jsonobj = new JSONObject(data_store);
			map.put("storeName", jsonobj.getString("storeName"));
			map.put("tel", jsonobj.getString("tel"));
			map.put("describe", jsonobj.getString("describe"));
			map.put("address", jsonobj.getString("address"));
			map.put("storeImage", jsonobj.getString("storeImage"));
		} catch (Exception E) {
			E.printStackTrace();
			return false;
		}
		return true;
	}
	public static boolean GetMySingleStoreInfo1(Context con,String URL,HashMap<String,Object> map,String id)
	{
		InternetHandler ih = new InternetHandler(con);
		// Unlike GetMySingleStoreInfo, the id argument is the complete parameter string appended
		// to the URL.
		String data_store = ih.getDataByHttpNew(URL, id);
		SamDebug.println("获取店铺信息的URL->"+URL+id);
		SamDebug.println("获取到的店铺信息的JSON数据->"+data_store);
		try {
			JSONObject jsonobj = new JSONObject(data_store);
			map.put("storeName", jsonobj.getString("storeName"));
			map.put("tel", jsonobj.getString("tel"));
			map.put("province", jsonobj.getString("province"));
			map.put("city", jsonobj.getString("city"));
			map.put("area", jsonobj.getString("area"));
			map.put("address", jsonobj.getString("address"));
			map.put("provinceID", jsonobj.getInt("provinceID"));
			map.put("cityID", jsonobj.getInt("cityID"));
			map.put("areaID", jsonobj.getInt("areaID"));
			map.put("image", jsonobj.getString("image"));
			map.put("describe", jsonobj.getString("describe"));
			// A coordinate of exactly "0.000000" is treated like a missing one and stored as "".
			// Otherwise the raw JSON value is kept through get(), so its type follows the
			// response.
			if(jsonobj.has("storelon")&&!jsonobj.isNull("storelon")&&!jsonobj.getString("storelon").equals("0.000000"))
				map.put("storeLon", jsonobj.get("storelon"));
			else
				map.put("storeLon", "");
			if(jsonobj.has("storelat")&&!jsonobj.isNull("storelat")&&!jsonobj.getString("storelat").equals("0.000000"))
				map.put("storeLat", jsonobj.get("storelat"));
			else
				map.put("storeLat", "");
			// Label ids default to -1 when absent or null, so the map always holds an Integer
			// under these keys.
			if(jsonobj.has("stylestore")&&!jsonobj.isNull("stylestore"))
				map.put("parentLableID", jsonobj.getInt("stylestore"));
			else
				map.put("parentLableID", -1);
			if(jsonobj.has("speciallabel")&&!jsonobj.isNull("speciallabel"))
				map.put("childLableID", jsonobj.getInt("speciallabel"));
			else
				map.put("childLableID", -1);
			if(jsonobj.has("belongRegionName")&&!jsonobj.isNull("belongRegionName"))
				map.put("regionName", jsonobj.getString("belongRegionName"));
			else
				map.put("regionName", "");
			// "url" is only written when present, so a map reused across calls can keep an older
			// url.
			if(jsonobj.has("storeurl")&&!jsonobj.isNull("storeurl"))
				map.put("url", jsonobj.getString("storeurl"));
		} catch (Exception E) {
			E.printStackTrace();
			return false;
		}
		return true;
	}	
	public static boolean UpdateAttentionList(Context con,String URL,String param)
	{
		return false;
	}
	public static boolean GetStoreIntro(Context con,String URL,String param)
	{
		return false;
	}
	/**
	 * Opens the web content view for a notice, using a fixed title as storeName and passing no
	 * storeId.
	 */
	public static void onNoticeItemClick(Context context,String url,String regionName)
	{
		Intent intent1 = new Intent();
		intent1.setClass(context, ImageMixTextActivity.class);
		intent1.putExtra("regionName", regionName);
		intent1.putExtra("storeName","公告");
		intent1.putExtra("url", url);
		
		context.startActivity(intent1);
	}

	/**
	 * map must contain storeId, or toString throws. storeName and url must be Strings or null,
	 * since they are cast directly.
	 */
	public static void onItemClick(Context context,HashMap<String,Object> map,String regionName)
	{
		Intent intent1 = new Intent();
		intent1.setClass(context, ImageMixTextActivity.class);
		intent1.putExtra("regionName", regionName);
		intent1.putExtra("storeName", (String) map.get("storeName"));
		intent1.putExtra("url", (String) map.get("url"));
		intent1.putExtra("storeId", map.get("storeId").toString());
			
		context.startActivity(intent1);
	}


}

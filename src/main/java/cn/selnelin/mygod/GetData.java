/*
 * Fetches JSON from server endpoints through InternetHandler and unpacks it into caller-supplied
 * maps, lists, Tree nodes and holder objects (StoreHomeData, MyRegion, StoreLableItem) for region,
 * notice, store, forum, bill, repair, order and coupon data. Every method follows one path: build
 * an InternetHandler from the Context, fetch text with a URL and a parameter string, parse it with
 * org.json, copy fields under fixed map keys, and report the outcome as a boolean or an int.
 * Output lists belong to the caller and are only appended to, never cleared, so repeating a call
 * into the same list duplicates its entries. The class keeps no state of its own, but
 * GetHomePageData and GetStoreLables also write SharedPreferences values, and GetStoreLables keeps
 * a copy of its JSON in a file that later calls read back.
 */
package cn.selnelin.mygod;

import android.content.Context;
import android.text.TextUtils;

import cn.selnelin.applife.R;
import cn.selnelin.entity.StoreLableItem;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.RWFile;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.StringUtil;
import cn.selnelin.zone.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so no instance is needed; each call builds its own
 * InternetHandler and no call depends on another having run first, except that GetStoreLables
 * without an update reads the file an earlier update call wrote.
 */
public class GetData
{
	/**
	 * 获取附近的小区列表
	 * @param context
	 * @param nbrList
	 * @param strURL
	 * @param strParm
	 * @return
	 */
	public static boolean GetNearRegions(Context context, List<HashMap<String, Object>> nbrList, String strURL, String strParm)
	{
		// Expects a JSON object whose NearbyRegion array holds one object per region; each element
		// becomes a map with regionName, regionImage and Url as strings and regionId as an int,
		// appended to nbrList in server order.
		InternetHandler internetHandler =  new InternetHandler(context);
		String jsonData = internetHandler.getDataByHttpNew(strURL, strParm);
				
		SamDebug.println("小区搜索URL->" + strURL + strParm);

		try
		{
			JSONObject myjsonobject = new JSONObject(jsonData);
			JSONArray arry = myjsonobject.getJSONArray("NearbyRegion");
			for (int i = 0; i < arry.length(); i++) 
			{
				JSONObject obj = arry.getJSONObject(i);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("regionName", obj.getString("regionName"));
				hm.put("regionImage", obj.getString("regionImage"));
				hm.put("regionId", obj.getInt("regionId"));
				hm.put("Url", obj.getString("Url"));
				// privacy is optional: when an element lacks it, the map has no privacy key at all
				// rather than a default, so code reading these maps must handle a missing value.
				if(obj.has("privacy"))
				{
					hm.put("privacy", obj.getInt("privacy"));
				}
				nbrList.add(hm);
			}
			// true means every element parsed; a missing required field or malformed text jumps to
			// the catch, and maps already appended for earlier elements stay in nbrList.
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取小区下的公告列表
	 * @param context
	 * @param noticeList
	 * @param strURL
	 * @param strParam
	 * @return
	 */
	public static boolean GetNotices(Context context, List<HashMap<String, Object>> noticeList, String strURL, String strParam)
	{
		// The response here is a bare JSON array rather than an object wrapper; each element must
		// carry all seven fields or the whole call ends in the catch and returns false, keeping
		// the notices added before the failing one.
		InternetHandler internetHandler =  new InternetHandler(context);
		
		String jsonData = internetHandler.getDataByHttpNew(strURL, strParam);
		
		SamDebug.println(strURL + strParam);
		SamDebug.println(jsonData);
		
		try
		{
			JSONArray arry = new JSONArray(jsonData);
			for (int i = 0; i < arry.length(); i++) 
			{
				JSONObject obj = arry.getJSONObject(i);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("noticeID", obj.getInt("noticeID"));
				hm.put("noticeURL", obj.getString("noticeURL"));
				hm.put("noticeTime", obj.getString("noticeTime"));
				hm.put("noticeAuth", obj.getString("noticeAuth"));
				hm.put("noticeTitle", obj.getString("noticeTitle"));
				hm.put("noticeaddr", obj.getString("noticeaddr"));
				// weidu is read with getInt, so a value that is not numeric throws and stops
				// parsing at this element.
				hm.put("weidu", obj.getInt("weidu"));
				noticeList.add(hm);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取小区下的公告内容
	 * @param context
	 * @param noticeInfo
	 * @param strURL
	 * @param strParam
	 * @return
	 */
	public static boolean GetNoticeInfo(Context context, HashMap<String,Object> noticeInfo, String strURL, String strParam)
	{
		// Fills the caller's noticeInfo map in place from one JSON object; keys already in the map
		// are overwritten and any other keys are left as they were.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsonData = internetHandler.getDataByHttpNew(strURL, strParam);
		
		SamDebug.println("获取小区公告具体内容url->" + strURL + strParam);
		SamDebug.println("小区公告具体JSON数据->" + jsonData);
		
		try
		{
			JSONObject myJSONObject = new JSONObject(jsonData);			
			noticeInfo.put("noticeContent", myJSONObject.getString("noticeContent"));
			// isNull is true both for a JSON null and for an absent key, so either case stores an
			// empty string and the image can be tested for emptiness instead of null.
			if(myJSONObject.isNull("noticeImage"))
			{
				noticeInfo.put("noticeImage", "");
			}
			else
			{
				noticeInfo.put("noticeImage", myJSONObject.getString("noticeImage"));
			}
			noticeInfo.put("noticeAuth", myJSONObject.getString("noticeAuth"));
			noticeInfo.put("noticeTime", myJSONObject.getString("noticeTime"));
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取重要电话
	 * @param context
	 * @param tree
	 * @param strURL
	 * @return
	 */
	public static boolean GetPhoneNum(Context context,List<Tree>tree, String strURL)
	{
		// Builds one Tree per category: parentName comes from phoneNumClass and node gets one map
		// of phoneName and phoneNum per entry of phoneAr, in array order.
		InternetHandler internetHandler = new InternetHandler(context);
		// No parameter string is sent, so the whole query must already be in strURL.
		String jsonData = internetHandler.getDataByHttpNew(strURL, "");
		try 
		{
			JSONArray jsonArray = new JSONArray(jsonData);
			for (int i = 0; i < jsonArray.length(); i++) 
			{		
				Tree currentTree = new Tree();			
				JSONObject obj = jsonArray.getJSONObject(i);
				currentTree.parentName = obj.getString("phoneNumClass");
				// A category without a phoneAr key is dropped entirely, while one whose phoneAr is
				// present but empty is still added with no nodes; GetTraffic treats the empty case
				// the other way.
				if(obj.has("phoneAr"))
				{
					JSONArray arry = obj.getJSONArray("phoneAr");
					for (int j = 0; j < arry.length(); j++) 
					{
						// obj is reassigned to the inner element, which works because
						// phoneNumClass was already copied into parentName before the inner loop
						// starts.
						obj = arry.getJSONObject(j);
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("phoneName", obj.getString("phoneName"));
						hashMap.put("phoneNum", obj.getString("phoneNum"));
						currentTree.node.add(hashMap);
					}
					tree.add(currentTree);
				}				
			}
			return true;
		} 
		catch (Exception e) 
		{				
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * 获得小区交通信息
	 * @param context
	 * @param tree
	 * @param strURL
	 * @param strParam
	 * @return
	 */
	public static boolean GetTraffic(Context context, List<Tree>tree, String strURL, String strParam)
	{
		// Groups traffic lines into Tree categories: parentName from traficName and one node per
		// trafficAr element holding traficLine, traficInfo and url as strings.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsonData = internetHandler.getDataByHttpNew(strURL, strParam);
		
		try
		{
			JSONArray jsonArray = new JSONArray(jsonData);
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				Tree currentTree = new Tree();
				JSONObject obj = jsonArray.getJSONObject(i);
				currentTree.parentName = obj.getString("traficName");
				// Unlike GetPhoneNum, trafficAr is required here: a category missing it throws,
				// ends the call with false and leaves only the categories added before it.
				JSONArray arry = obj.getJSONArray("trafficAr");
				for (int j = 0; j < arry.length(); j++) 
				{
					obj = arry.getJSONObject(j);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("traficLine", obj.getString("traficLine"));
					hashMap.put("traficInfo", obj.getString("traficInfo"));
					hashMap.put("url", obj.getString("url"));
					currentTree.node.add(hashMap);
				}
				// Only categories with at least one line reach the tree list; for example
				// categories with 2, 0 and 1 lines yield a list of two Trees, the empty one being
				// parsed and discarded.
				if(arry.length() > 0)
				{
					tree.add(currentTree);
				}
			}
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取某地区详细的交通信息
	 * @param context
	 * @param hm
	 * @param strURL
	 * @return
	 */
	public static boolean GetTrafficInfo(Context context, HashMap<String, String> hm, String strURL)
	{
		// Copies four required string fields of one JSON object into the caller's string map; one
		// missing key makes the method return false after the keys before it were already put.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsonData = internetHandler.getDataByHttpNew(strURL, "");
		
		try 
		{
			JSONObject jsonObject = new JSONObject(jsonData);
			hm.put("traLineName", jsonObject.getString("traLineName"));
			hm.put("traLineTime", jsonObject.getString("traLineTime"));
			hm.put("traLineText", jsonObject.getString("traLineText"));
			hm.put("traLineImageURL", jsonObject.getString("traLineImageURL"));
			return true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取购物tab的顶部资讯
	 * @param context
	 * @param topMsgsList
	 * @param strURL
	 * @param strParam
	 * @return
	 */
	public static boolean GetTopMsg(Context context, List<HashMap<String, Object>> topMsgsList, String strURL, String strParam)
	{
		// Reads a bare array of top news items into topMsgsList; ids are stored as ints and
		// titles, times and store URLs as strings.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsonData = internetHandler.getDataByHttpNew(strURL, strParam);
		
		SamDebug.println("获取购物tab的初始顶部资讯url->" + strURL + strParam);
		SamDebug.println("获取购物tab的初始顶部资讯数据->" + jsonData);
		
		try 
		{
			JSONArray jsonArray = new JSONArray(jsonData);
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("NewsId", obj.getInt("NewsId"));
				hm.put("NewsTitle", obj.getString("NewsTitle"));
				hm.put("NewsTime", obj.getString("NewsTime"));
				hm.put("StoreURL", obj.getString("StoreURL"));
				// The map key is storeId while the JSON key is storeID, so readers of topMsgsList
				// must use the map spelling.
				hm.put("storeId", obj.getInt("storeID"));
				// Items whose image is empty are parsed but never added, so the list can be
				// shorter than the array: three items where only the second has an empty image
				// give two maps.
				if(obj.getString("image").length() > 0)
				{
					hm.put("image", obj.getString("image"));
					topMsgsList.add(hm);
				}				
			}
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Reads a bare JSON array of stores into storeList, one map per store, with ids and counts as
	 * ints and name, image and url as strings; any missing field ends the call with false.
	 */
	public static boolean GetStore(Context context, List<HashMap<String, Object>> storeList, String strURL, String strParam)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsonData = internetHandler.getDataByHttpNew(strURL, strParam);
		SamDebug.println("获取店铺URL->" + strURL + strParam);
		SamDebug.println("店铺数据->" + jsonData);
		try
		{
			JSONArray jsonArray = new JSONArray(jsonData);
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("storeId", obj.getInt("storeId"));
				hashMap.put("storeName", obj.getString("storeName"));
				hashMap.put("storeImage", obj.getString("storeImage"));
				hashMap.put("storeNewsNum", obj.getInt("storeNewsNum"));
				hashMap.put("NewNewsId", obj.getInt("NewNewsId"));
				hashMap.put("url",obj.getString("url"));
				// get keeps storeuserid in whatever JSON type the server sent, so the map value
				// may be an Integer, a String or another type, and callers must check its type
				// before casting.
				hashMap.put("storeuserid", obj.get("storeuserid"));				
				storeList.add(hashMap);
			}
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 在地图上获取附近商铺的信息
	 * @param context
	 * @param list
	 * @param strURL
	 * @param strPurl
	 * @return
	 */
	public static boolean GetStoreMapList(Context context, List<HashMap<String, Object>> list, String strURL, String strPurl)
	{
		// Expects an object wrapping a datastore array; each store's longitude and latitude stay
		// strings, so any numeric conversion is left to whoever draws the map.
		InternetHandler internetHandler = new InternetHandler(context);
		SamDebug.println("在地图获取附近10家店铺链接->" + strURL + strPurl);
		
		String jsonData = internetHandler.getDataByHttpNew(strURL, strPurl);
		
		SamDebug.println("在地图获取附近10家店铺数据->" + jsonData);
		
		try 
		{
			JSONObject jsonObjectTotal = new JSONObject(jsonData);					
			JSONArray jsonArray = jsonObjectTotal.getJSONArray("datastore");
			
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jObj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();	
				hashMap.put("storeID", jObj.getInt("storeID"));
				hashMap.put("storeName", jObj.getString("storeName"));
				hashMap.put("storeLon", jObj.getString("storeLon"));
				hashMap.put("storeLat", jObj.getString("storeLat"));
				// The image field storetuxiang is stored under the key url, so consumers read the
				// picture address from url, not from a key named after the image.
				hashMap.put("url", jObj.getString("storetuxiang"));
				list.add(hashMap);
			}
			return true;			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
		return false;
	}
	/**
	 * 获取地图上Marker对应商铺的详细信息
	 * @param context
	 * @param hashMap
	 * @param strURL
	 * @return
	 */
	public static boolean GetStoreInfoInMap(Context context, HashMap<String, Object> hashMap, String strURL)
	{
		// Fills hashMap from a single store object fetched with no extra parameters; storeid and
		// storeuserid must be numeric or the call returns false with only the earlier keys put.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsonData = internetHandler.getDataByHttpNew(strURL, "");
		
		try 
		{
			JSONObject jsonObjectTotal = new JSONObject(jsonData);
			hashMap.put("storeid", jsonObjectTotal.getInt("storeid"));
			hashMap.put("storename", jsonObjectTotal.getString("storename"));
			hashMap.put("storedescribe", jsonObjectTotal.getString("storedescribe"));
			hashMap.put("storetel", jsonObjectTotal.getString("storetel"));
			hashMap.put("storeURL", jsonObjectTotal.getString("storeURL"));
			hashMap.put("storeuserid", jsonObjectTotal.getInt("storeuserid"));
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取商铺信息
	 * @param context
	 * @param storeHomeData
	 * @param strurl
	 * @param storenamestr
	 * @return
	 */
	public static boolean GetStoreHomeData(Context context, StoreHomeData storeHomeData, String strurl, String storenamestr)
	{
		// Writes straight into the fields of the caller's StoreHomeData; order matters on failure,
		// because fields assigned before a missing key keep their new values while later fields
		// keep their old ones.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strurl, storenamestr);
		SamDebug.println(" GetStoreHomeData地址:" + strurl + storenamestr);
		SamDebug.println("GetStoreHomeData->" + jsondata);
		
		try
		{
			JSONObject jsonobject = new JSONObject(jsondata);
			storeHomeData.ID = jsonobject.getInt("storeID");
			storeHomeData.storeLogo = jsonobject.getString("storeLogo");
			storeHomeData.storeName = jsonobject.getString("storeName");
			storeHomeData.storeBG = jsonobject.getString("storeBG");
			storeHomeData.storeIntro = jsonobject.getString("storeIntro");
			storeHomeData.storePhoneNum = jsonobject.getString("storePhoneNum");
			// JSON keys and field names differ from here on: storeaddress feeds storeAddr,
			// storeBigimage feeds storeBigLogo, callnumber feeds calledCount, quantity feeds
			// visitCount and collectscount feeds stowedCount.
			storeHomeData.storeAddr = jsonobject.getString("storeaddress");
			storeHomeData.lon =jsonobject.getString("lon");
			storeHomeData.lat = jsonobject.getString("lat");
			storeHomeData.storeBigLogo = jsonobject.getString("storeBigimage");
			storeHomeData.calledCount = jsonobject.getInt("callnumber");
			storeHomeData.visitCount = jsonobject.getInt("quantity");
			storeHomeData.stowedCount = jsonobject.getInt("collectscount");
			// hasStowed changes only when collect is present and not null; otherwise the holder
			// keeps whatever value it already had. A collect of 1 sets true and any other number,
			// such as 0 or 2, sets false.
			if(jsonobject.has("collect") && !jsonobject.isNull("collect"))
			{
				if(jsonobject.getInt("collect") == 1)
				{
					storeHomeData.hasStowed = true;
				}
				else
				{
					storeHomeData.hasStowed = false;
				}
			}			
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取商铺资讯
	 * @param context
	 * @param storeHomeData
	 * @param strurl
	 * @param str
	 * @param storeNameStr
	 * @return
	 */
	public static boolean GetStoreMsgsData(Context context, StoreHomeData storeHomeData, String strurl, String str, String storeNameStr)
	{
		// Parses an object holding an optional storeLogo and a required storeNew array, appending
		// one map per news item to storeHomeData.tempList without clearing it first.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strurl, str);
		
		SamDebug.println("GetStoreMsgsData地址:" + strurl + str);
		SamDebug.println("GetStoreMsgsData->" + jsondata);
		
		try
		{
			JSONObject obj = new JSONObject(jsondata);
			// storeLogo is read once from the outer object before obj is reassigned to array
			// elements, then copied into every item map; without the key each item gets an empty
			// string.
			String storeLogoStr = "";
			if(obj.has("storeLogo"))
			{
				storeLogoStr = obj.getString("storeLogo");
			}
			
			JSONArray arry = obj.getJSONArray("storeNew");
			
			for(int i = 0; i < arry.length(); i ++)
			{
				// From here obj points at an item, so the outer object's fields are no longer
				// reachable inside the loop.
				obj = arry.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("newID", obj.getInt("newID"));
				hashMap.put("newTitle", obj.getString("newTitle"));
				hashMap.put("newContent", obj.getString("newContent"));
				hashMap.put("newURL", obj.getString("newURL"));
				hashMap.put("praiseCount", obj.getInt("praiseCount"));
				hashMap.put("commentCount", obj.getInt("commentCount"));
				hashMap.put("thumb", obj.getString("thumb"));
				hashMap.put("image", obj.getString("image"));
				hashMap.put("weiuscount", obj.getInt("weiuscount"));
				// ncount is optional; its value is stored as storeCommentUnread, with 0 when the
				// key is absent or null, so every item map holds an Integer under that key.
				if(obj.has("ncount") && !obj.isNull("ncount"))
				{
					hashMap.put("storeCommentUnread", obj.getInt("ncount"));
				}
				else
				{
					hashMap.put("storeCommentUnread", 0);
				}
				hashMap.put("zonguscount", obj.getInt("zonguscount"));
				hashMap.put("addtime", obj.getString("addtime"));
				hashMap.put("storeLogo", storeLogoStr);
				// storeName is not taken from the JSON but from the storeNameStr argument, so
				// every item of one call carries the same name.
				hashMap.put("storeName", storeNameStr);
				// quantity defaults to 0 the same way, keeping the key present in every item map.
				if(obj.has("quantity") && !obj.isNull("quantity"))
				{
					hashMap.put("quantity", obj.getInt("quantity"));
				}
				else
				{
					hashMap.put("quantity", 0);
				}
				storeHomeData.tempList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取服务消息对应的资讯列表，用于购物Fragment中
	 * @param context
	 * @param storeHomeData
	 * @param strurl
	 * @param str
	 * @return
	 */
	public static boolean GetMsgsListDataForShoppingFragment(Context context, StoreHomeData storeHomeData, String strurl, String str)
	{
		// Unlike GetStoreMsgsData, the response is a bare array and each item carries its own
		// storeid, storeLogo and storeName, so each map names its own store and the list can mix
		// stores.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strurl, str);
		
		SamDebug.println("GetStoreMsgsData地址:" + strurl + str);
		SamDebug.println("GetStoreMsgsData->" + jsondata);
		
		try
		{
			JSONArray arry = new JSONArray(jsondata);			
			for(int i = 0; i < arry.length(); i ++)
			{
				JSONObject obj = arry.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("newID", obj.getInt("newID"));
				hashMap.put("newContent", obj.getString("newContent"));
				hashMap.put("praiseCount", obj.getInt("praiseCount"));
				hashMap.put("commentCount", obj.getInt("commentCount"));
				hashMap.put("thumb", obj.getString("thumb"));
				hashMap.put("image", obj.getString("image"));
				hashMap.put("weiuscount", obj.getInt("weiuscount"));
				hashMap.put("zonguscount", obj.getInt("zonguscount"));
				hashMap.put("addtime", obj.getString("addtime"));
				hashMap.put("storeid", obj.getInt("storeid"));
				hashMap.put("storeLogo", obj.getString("storeLogo"));
				hashMap.put("storeName", obj.getString("storeName"));
				// quantity is optional and defaults to 0 when absent or null, so the key is
				// present in every map.
				if(obj.has("quantity") && !obj.isNull("quantity"))
				{
					hashMap.put("quantity", obj.getInt("quantity"));
				}
				else
				{
					hashMap.put("quantity", 0);
				}
				storeHomeData.tempList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取提交的分类
	 * @param context
	 * @param callKindList
	 * @param strURL
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetCallKind(Context context, List<HashMap<String, Object>> callKindList, String strURL, String urlPostStr)
	{
		// Reads a bare array of forum categories; each map gets bbsid and bbsstyle as ints and
		// bbstitle and bbsurl as strings.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		SamDebug.println("获取小区贴吧分类->" + strURL + urlPostStr);
		SamDebug.println("小区分类贴吧->" + jsondata);
		try
		{
			JSONArray callKindAr = new JSONArray(jsondata);
			for(int i = 0 ; i < callKindAr.length(); i ++)
			{
				JSONObject obj = callKindAr.getJSONObject(i);
				HashMap<String, Object> hash = new HashMap<String, Object>();
				int styleInt = obj.getInt("bbsstyle");
				hash.put("bbsid", obj.getInt("bbsid"));				
				hash.put("bbstitle", obj.getString("bbstitle"));
				hash.put("bbsurl", obj.getString("bbsurl"));
				hash.put("bbsstyle", styleInt);
				// Entries with bbsstyle 1 go to the front and all others to the end, so several
				// style-1 entries end up in reverse arrival order: A (style 0), B (1), C (1)
				// becomes [C, B, A]. Any entries the list already held also end up behind the
				// style-1 ones.
				if(styleInt == 1)
				{
					callKindList.add(0, hash);
				}
				else
				{
					callKindList.add(hash);
				}
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取贴吧里帖子的列表
	 * @param context
	 * @param strURL
	 * @param hashMapList
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetInvitation(Context context, String strURL, List<HashMap<String, Object>> hashMapList,  String urlPostStr)
	{
		// Reads a bare array of posts; each map gets content, thumbnail and time plus, depending
		// on tiestylt, either promotion fields or id and reply count.
		InternetHandler internetHandler = new InternetHandler(context);
		System.out.println("获取贴吧内贴子列表url->" + strURL + urlPostStr);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		System.out.println("获取贴吧内贴子列表数据->" + jsondata);
		
		try 
		{
			JSONArray callKindAr = new JSONArray(jsondata);
			for (int i = 0; i < callKindAr.length(); i++) 
			{
				JSONObject obj = callKindAr.getJSONObject(i);
				HashMap<String, Object> hash = new HashMap<String, Object>();
				// tiestylt defaults to 0 when absent or null, and then no tieStyle key is stored,
				// so a map without tieStyle is treated below as an ordinary post.
				int tiestylt = 0;
				if(obj.has("tiestylt") && !obj.isNull("tiestylt"))
				{
					tiestylt = obj.getInt("tiestylt");
					hash.put("tieStyle", tiestylt);
				}				
				// Style 1 stores the optional tieurl and tieuname; style 0 requires tieid and
				// huifucount; any other value, such as 2, stores neither group and keeps only the
				// common fields below.
				if(tiestylt == 1)
				{
					if(obj.has("tieurl") && !obj.isNull("tieurl"))
					{
						hash.put("tieurl", obj.getString("tieurl"));
					}
					if(obj.has("tieuname") && !obj.isNull("tieuname"))
					{
						hash.put("tieuname", obj.getString("tieuname"));
					}
				}
				else if(tiestylt == 0)	//0代表不是推广帖子
				{
					hash.put("tieid", obj.getInt("tieid"));
					hash.put("huifucount", obj.getInt("huifucount"));
				}				
				hash.put("tiecontent", obj.getString("tiecontent"));
				hash.put("tiethumb", obj.getString("tiethumb"));
				// shareImage holds the same tiethumb value, matching the shareImage key that
				// GetStowData and GetShoppingStoreData set for some stores.
				hash.put("shareImage", obj.getString("tiethumb"));
				hash.put("tieaddtime", obj.getString("tieaddtime"));
				
				hashMapList.add(hash);
			}
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * 获取某个帖子内容
	 * @param context
	 * @param strURL
	 * @param invitaInfoHM
	 * @param invitaInfoList
	 * @param parmStr
	 * @return
	 */
	public static boolean GetInvitaInfo(Context context, String strURL, HashMap<String, Object> invitaInfoHM, List<HashMap<String, Object>> invitaInfoList, String parmStr)
	{
		// Splits one post object into the post's own fields in invitaInfoHM and its replies from
		// gentie in invitaInfoList; gentie is required here, unlike in GetSingleInviteInfo.
		InternetHandler internetHandler = new InternetHandler(context);
		String strJsonData = internetHandler.getDataByHttpNew(strURL, parmStr);
		
		try 
		{
			JSONObject obj = new JSONObject(strJsonData);
			invitaInfoHM.put("tieid", obj.getInt("tieid"));
			invitaInfoHM.put("tietitle", obj.getString("tietitle"));
			invitaInfoHM.put("tieimage", obj.getString("tieimage"));
			invitaInfoHM.put("tiethumb", obj.getString("tiethumb"));
			invitaInfoHM.put("tieaddtime", obj.getString("tieaddtime"));
			// The key tieconten is spelled as in the JSON, so readers must use the same spelling.
			invitaInfoHM.put("tieconten", obj.getString("tieconten"));
			invitaInfoHM.put("tieuid", obj.getInt("tieuid"));
			invitaInfoHM.put("tieuname", obj.getString("tieuname"));
			invitaInfoHM.put("tiepraise", obj.getInt("tiepraise"));
			invitaInfoHM.put("dianzanurl", obj.getString("dianzanurl"));
			
			JSONArray arry = obj.getJSONArray("gentie");			
			for (int i = 0; i < arry.length(); i++) 
			{
				// obj is reassigned to each reply only after all post fields were copied, so the
				// post data is unaffected.
				obj = arry.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("genid", obj.getInt("genid"));
				hashMap.put("genconten", obj.getString("genconten"));
				hashMap.put("genuname", obj.getString("genuname"));
				hashMap.put("genaddtime", obj.getString("genaddtime"));
				hashMap.put("genhuifuname", obj.getString("genhuifuname"));
				invitaInfoList.add(hashMap);
			}
			
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
		return false;
	}
	/**
	 * 获取发帖子里评论列表
	 * @param context
	 * @param strURL
	 * @param commentList
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetCommentList(Context context,String strURL,List<HashMap<String, Object>> commentList , String urlPostStr)
	{
		// Reads a bare array of comments into commentList; every field is required.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		try
		{
			JSONArray jsonArray = new JSONArray(jsondata);
			
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("pingid", jsonObject.getInt("pingid"));
				hashMap.put("newsid", jsonObject.getInt("newsid"));
				// userid is read with getLong, so the map holds a Long rather than an Integer and
				// casting it to Integer would throw.
				hashMap.put("userid", jsonObject.getLong("userid"));
				hashMap.put("uname", jsonObject.getString("uname"));
				hashMap.put("pingcontent", jsonObject.getString("pingcontent"));
				hashMap.put("pingaddtime", jsonObject.getString("pingaddtime"));
				hashMap.put("uidhead", jsonObject.getString("uidhead"));				
				commentList.add(hashMap);					
			}
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取单帖的内容
	 * @param context
	 * @param strURL
	 * @param singleInviteInfoHM
	 * @param singleInviteInfoList
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetSingleInviteInfo(Context context, String strURL, HashMap<String, Object> singleInviteInfoHM, List<HashMap<String,Object>> singleInviteInfoList, String urlPostStr)
	{
		// Reads the post fields into singleInviteInfoHM and, when gentie is present, one map per
		// reply into singleInviteInfoList.
		InternetHandler internetHandler = new InternetHandler(context);
		SamDebug.println("获取帖子详情链接->" + strURL + urlPostStr);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("单帖数据->" + jsondata);
		
		try
		{
			JSONObject obj = new JSONObject(jsondata);
			
			singleInviteInfoHM.put("tieid", obj.getInt("tieid"));
			singleInviteInfoHM.put("tietitle", obj.getString("tietitle"));
			singleInviteInfoHM.put("tieimage", obj.getString("tieimage"));
			singleInviteInfoHM.put("tiethumb", obj.getString("tiethumb"));
			singleInviteInfoHM.put("tieaddtime", obj.getString("tieaddtime"));
			singleInviteInfoHM.put("tieconten", obj.getString("tieconten"));
			singleInviteInfoHM.put("tieuid", obj.getInt("tieuid"));
			singleInviteInfoHM.put("tieuname", obj.getString("tieuname"));
			// huifucount is stored as a String here, whereas GetInvitation stores it as an int, so
			// code reading both maps cannot share one cast.
			singleInviteInfoHM.put("huifucount", obj.getString("huifucount"));
			singleInviteInfoHM.put("tiepraise", obj.getInt("tiepraise"));
			singleInviteInfoHM.put("tieclass", obj.getString("tieclass"));
			singleInviteInfoHM.put("classname", obj.getString("classname"));
			singleInviteInfoHM.put("tieheadimage", obj.getString("tieheadimage"));
			if(obj.has("gentie"))
			{
				JSONArray arry = obj.getJSONArray("gentie");				
				for (int i = 0; i < arry.length(); i++) 
				{
					obj = arry.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("genid", obj.getInt("genid"));
					hashMap.put("genconten", obj.getString("genconten"));
					hashMap.put("genuname", obj.getString("genuname"));
					hashMap.put("genaddtime", obj.getString("genaddtime"));
					hashMap.put("genhuifuname", obj.getString("genhuifuname"));
					hashMap.put("gentie_uid", obj.getInt("gentie_uid"));
					// A reply with a non-empty genhuifuname also gets the fixed marker 回复 under
					// rely; a plain reply has no rely key.
					if(!obj.getString("genhuifuname").equals(""))
					{
						hashMap.put("rely", "回复");
					}
					hashMap.put("genheadimage", obj.getString("genheadimage"));					
					singleInviteInfoList.add(hashMap);					
				}
				// Success returns true whether or not gentie was present; only an exception during
				// parsing gives false.
				return true;
			}			
		} catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * 获取帖子作者的个人信息
	 * @param context
	 * @param strURL
	 * @param userInfoHash
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetMyInvitation(Context context, String strURL,HashMap<String, Object> userInfoHash, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		// Fills userInfoHash with the author's nickname and head image, both required strings.
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		try 
		{
			JSONObject obj = new JSONObject(jsondata);
			
			userInfoHash.put("nickname", obj.getString("nickname"));
			userInfoHash.put("headimage", obj.getString("headimage"));
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
		return false;
	}
	
	/**
	 * Fills account details from one JSON object: head image, gender, name and phone as strings,
	 * the numeric id and the current region name.
	 */
	public static boolean GetMyCountInfo(Context context, String strURL, HashMap<String, Object> hashMap, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		try 
		{
			JSONObject obj = new JSONObject(jsondata);
			if(obj.getString("informationhead") != null)
			{
				hashMap.put("informationhead", obj.getString("informationhead"));
			}
			hashMap.put("informationgender", obj.getString("informationgender"));
			hashMap.put("informationname", obj.getString("informationname"));
			hashMap.put("informationphone", obj.getString("informationphone"));
			hashMap.put("informationid", obj.getInt("informationid"));
			// A null or missing myRegionName is replaced by a fixed prompt text, so the map always
			// holds a displayable region name on success.
			if(obj.isNull("myRegionName"))
			{
				hashMap.put("myRegionName", "还没设置您的小区");
			}
			else
			{
				hashMap.put("myRegionName", obj.getString("myRegionName"));
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取省份列表
	 * @param context
	 * @param strURL
	 * @param provinceList
	 * @return
	 */
	public static boolean GetProvinceList(Context context, String strURL, List<HashMap<String,Object>> provinceList)
	{
		// Fetches with an empty parameter string and turns each array element into a map of the
		// numeric province code and its name.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, "");
		
		try
		{
			JSONArray jsonArray = new JSONArray(jsondata);
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("province", obj.getInt("province"));
				hashMap.put("provinceName", obj.getString("provinceName"));
				provinceList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取城市列表
	 * @param context
	 * @param strURL
	 * @param cityList
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetCityList(Context context, String strURL, List<HashMap<String,Object>> cityList, String urlPostStr)
	{
		// Same shape as GetProvinceList, but sends urlPostStr and stores city and cityName.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		try
		{
			JSONArray jsonArray = new JSONArray(jsondata);
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("city", obj.getInt("city"));
				hashMap.put("cityName", obj.getString("cityName"));
				cityList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取城区列表
	 * @param context
	 * @param strURL
	 * @param areaList
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetAreaList(Context context, String strURL, List<HashMap<String,Object>> areaList, String urlPostStr)
	{
		// Same shape again with area and areaName; like the two methods above, it stops at the
		// first element missing either field.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		try
		{
			JSONArray jsonArray = new JSONArray(jsondata);
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("area", obj.getInt("area"));
				hashMap.put("areaName", obj.getString("areaName"));
				areaList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取搜索店铺列表
	 * @param context
	 * @param strURL
	 * @param storeList
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetSearchStore(Context context, String strURL, List<HashMap<String,Object>> storeList, String urlPostStr)
	{
		// Reads a bare array of search results; keys keep the JSON's capitalised spelling
		// (Storeid, Storename, Storejian, Storeimage, Storeurl) except storeuserid, which stays
		// lower case.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		SamDebug.println("GetSearchStore url—>" + strURL + urlPostStr);
		SamDebug.println(jsondata);
		try
		{
			JSONArray jsonArray = new JSONArray(jsondata);
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("Storeid", obj.getInt("Storeid"));
				hashMap.put("Storename", obj.getString("Storename"));
				hashMap.put("Storejian", obj.getString("Storejian"));
				hashMap.put("Storeimage", obj.getString("Storeimage"));
				hashMap.put("Storeurl", obj.getString("Storeurl"));
				hashMap.put("storeuserid", obj.getInt("storeuserid"));
				storeList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	
	/***********************账单部分********************************/
	/**
	 * 获取所有账单数据
	 * @param context
	 * @param billList
	 * @param strURL
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetMonthBill(Context context, List<HashMap<String,Object>> billList, String strURL, String urlPostStr)
	{
		// Appends one map per bill with id, title, time, url, thumbnail, region name and view
		// flag.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("GetMonthBill URL->" + strURL + urlPostStr);
		SamDebug.println("GetMonthBill jsondata->" + strURL + urlPostStr);
		
		try
		{
			JSONArray jsonArray = new JSONArray(jsondata);
			for(int i = 0; i < jsonArray.length(); i ++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);		
				
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("zhangdan_id", obj.getInt("zhangdan_id"));
				hashMap.put("title", obj.getString("title"));
				hashMap.put("addtime", obj.getString("addtime"));
				hashMap.put("url", obj.getString("url"));
				hashMap.put("thumb", obj.getString("thumb"));
				hashMap.put("regionname", obj.getString("regionname"));
				hashMap.put("zhangdanview", obj.getInt("zhangdanview"));
				// zhangdanview of 1 adds the unread_bg drawable id under unreadIcon; for any other
				// value the key is absent, so the icon exists only on maps flagged 1.
				if(obj.getInt("zhangdanview") == 1)
				{
					hashMap.put("unreadIcon", R.drawable.unread_bg);
				}
				billList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Fills one bill's detail fields into billHashMap; all five are required, so a missing key
	 * returns false with only earlier keys put.
	 */
	public static boolean GetMonthBillInfo(Context context, HashMap<String, Object> billHashMap, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		try
		{
			JSONObject jsonObject = new JSONObject(jsondata);
			
			billHashMap.put("zhangdan_id", jsonObject.getInt("zhangdan_id"));
			billHashMap.put("title", jsonObject.getString("title"));
			billHashMap.put("thumb", jsonObject.getString("thumb"));
			billHashMap.put("image", jsonObject.getString("image"));
			billHashMap.put("content", jsonObject.getString("content"));
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Collects five unread counters as Integers into the caller's map, which is typed Integer, so
	 * only getInt values are stored; zcount is the same counter GetUnreadComment reads alone.
	 */
	public static boolean GetHomePageUnreadFlag(Context context, HashMap<String, Integer> hashMap, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("GetHomePageUnreadFlag->" + strURL + urlPostStr);
		SamDebug.println(jsondata);
		
		try
		{
			JSONObject jsonObject = new JSONObject(jsondata);
			
			hashMap.put("gonggaoviewcount", jsonObject.getInt("gonggaoviewcount"));
			hashMap.put("zhangdanviewcount", jsonObject.getInt("zhangdanviewcount"));
			hashMap.put("xitongviewcount", jsonObject.getInt("xitongviewcount"));
			hashMap.put("zcount", jsonObject.getInt("zcount"));
			hashMap.put("wodecount", jsonObject.getInt("wodecount"));
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/***********************账单部分********************************/
	
	public static boolean BSCChatContent(Context context, int[] commID, List<HashMap<String,Object>> chatList,String strURL, String urlStrParam)
	{
		// commID acts as an out parameter: the caller passes an array of at least one element and
		// receives zhuid in commID[0].
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlStrParam);
		
		try
		{
			JSONObject jsonObject = new JSONObject(jsondata);
			// zhuid is written before xthf is parsed, so commID[0] can change even when the call
			// later fails and returns false.
			commID[0] = jsonObject.getInt("zhuid");
			JSONArray jsonArray = jsonObject.getJSONArray("xthf");
			
			// The array is walked from last to first, so chatList receives messages in reverse of
			// server order: elements m0, m1, m2 are appended as m2, m1, m0.
			for(int i = jsonArray.length() - 1; i >= 0; i --)
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("xitong_id", obj.getInt("xitong_id"));
				hashMap.put("content", obj.getString("content"));
				hashMap.put("addtime", obj.getString("addtime"));
				hashMap.put("fa_id", obj.getInt("fa_id"));
				chatList.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	/*******************************************主页初始数据*******************************************/
	/**
	 * 获取主页数据数据
	 * @param context
	 * @param myRegion
	 * @param strURL
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetHomePageData(Context context, MyRegion myRegion, String strURL, String urlPostStr)
	{
		// Fills the caller's MyRegion: ID and regionname are required, while membership,
		// coordinates and the four lists shoplist, headlines, couponslist and newslist are each
		// optional.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取主页URL->" + strURL + urlPostStr + "\n");
		SamDebug.println("主页JSON数据->" + jsondata);
		
		try 
		{
			JSONObject jsonobject = new JSONObject(jsondata);
			// ID and regionname are set first, so a later failure still leaves them updated on
			// myRegion.
			myRegion.ID = jsonobject.getInt("regionId");
			myRegion.regionname = jsonobject.getString("regionName");
			// belongss becomes isAdded, with 0 when the key is missing or null, so isAdded is set
			// on every successful pass through this block.
			if(jsonobject.has("belongss"))
			{
				if(!jsonobject.isNull("belongss"))
				{
					myRegion.isAdded = jsonobject.getInt("belongss");
				}
				else
				{
					myRegion.isAdded = 0;
				}
			}
			else
			{
				myRegion.isAdded = 0;
			}			
			
			if(!jsonobject.has("lng") && jsonobject.isNull("lng"))
			{
				SharedPreferencesHandler.putString(context, "RegionLng", "");
			}
			else 
			{
				// Region coordinates are not kept on MyRegion; they are written under RegionLng
				// and RegionLat in SharedPreferences as strings.
				SharedPreferencesHandler.putString(context, "RegionLng", jsonobject.getString("lng"));
			}
			if(!jsonobject.has("lat") && jsonobject.isNull("lat"))
			{
				SharedPreferencesHandler.putString(context, "RegionLat", "");
			}
			else 
			{
				SharedPreferencesHandler.putString(context, "RegionLat", jsonobject.getString("lat"));
			}
			
			if(jsonobject.has("shoplist"))
			{	
				JSONArray arry = jsonobject.getJSONArray("shoplist");
				for(int i = 0; i < arry.length(); i ++)
				{
					JSONObject obj = arry.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("goodsID", obj.getInt("shop_id"));
					// The price gets a ￥ prefix here, so goodsPrice is display text, not a number:
					// shop_price 12.5 becomes ￥12.5.
					hashMap.put("goodsPrice", "￥" + obj.getString("shop_price"));
					hashMap.put("goodsThumb", obj.getString("thumb"));
					myRegion.goodsList.add(hashMap);
				}
			}	
			
			if(jsonobject.has("headlines"))
			{
				JSONArray arry = jsonobject.getJSONArray("headlines");
				for(int i = 0; i < arry.length(); i ++)
				{
					JSONObject obj = arry.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("ID", obj.getInt("linesid"));
					hashMap.put("content", obj.getString("linescontent"));
					hashMap.put("type", obj.getInt("style"));
					if(obj.has("linesthumb"))
					{
						// linesthumb is optional and kept in its raw JSON type via get.
						hashMap.put("image", obj.get("linesthumb"));						
					}
					myRegion.headLinesList.add(hashMap);
					//最多取三条头条
					if(i == 2)
					{
						// An array of five headlines yields three entries, for indices 0 to 2.
						break;
					}
				}
			}
			
			if(jsonobject.has("couponslist"))
			{
				JSONArray arry = jsonobject.getJSONArray("couponslist");
				for(int i = 0; i < arry.length(); i ++)
				{
					JSONObject obj = arry.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("couponsid", obj.getInt("couponsid"));
					hashMap.put("couponsthumb", obj.getString("couponsthumb"));					
					hashMap.put("couponstitle", obj.getString("couponstitle"));
					hashMap.put("couponsGetcount", obj.getInt("couponscount"));
					// couponsnumber 0 becomes the text 不限 and any other count stays an Integer, so
					// this key holds mixed types; couponsstyle is fixed at 1 for every home-page
					// coupon.
					if(obj.getInt("couponsnumber") == 0)
					{
						hashMap.put("couponsnumber", "不限");
					}
					else
					{
						hashMap.put("couponsnumber", obj.getInt("couponsnumber"));
					}
					hashMap.put("couponsdue", obj.getString("couponsdue"));
					hashMap.put("storename", obj.getString("storename"));
					hashMap.put("couponsstyle", 1);
					myRegion.couponsList.add(hashMap);
				}
			}
			
			if(jsonobject.has("newslist"))
			{
				JSONArray arry = jsonobject.getJSONArray("newslist");
				for(int i = 0; i < arry.length(); i ++)
				{
					JSONObject obj = arry.getJSONObject(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("storeid", obj.getInt("storeid"));
					hashMap.put("newID", obj.getInt("newID"));
					hashMap.put("addtime", obj.getString("addtime"));
					hashMap.put("storename", obj.getString("storename"));
					hashMap.put("newsThumb", obj.getString("newsThumb"));
					// optInt gives 0 when quantity is missing or not numeric, so this one field
					// never ends the parse.
					hashMap.put("quantity", obj.optInt("quantity"));
					hashMap.put("newContent", obj.getString("newContent"));
					hashMap.put("commentCount", obj.getInt("commentCount"));
					hashMap.put("storeuserid", obj.getInt("storeuserid"));
					myRegion.msgsList.add(hashMap);
				}
			}
			
			// Each optional section is parsed only if present, so a region with no shoplist leaves
			// goodsList as it was.
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return true;
	}
	/***************************************主页初始数据**********************************************/
	public static boolean GetMaintainList(Context context,List<HashMap<String, Object>>list,String strURL, String urlPostStr)
	{
		// Appends one repair-order map per array element, with ordertype turned into a status
		// drawable id.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取查看维修列表URL->" + strURL + urlPostStr);
		SamDebug.println("GetMaintainList->\n" + jsondata);
		
		try 
		{
			JSONArray jsonarry = new JSONArray(jsondata);
			for (int i = 0; i < jsonarry.length(); i++) 
			{
				JSONObject jsonobject = jsonarry.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("macid", jsonobject.getInt("macid"));
				
				int orderTypeInt = jsonobject.getInt("ordertype");
				
				//分别加载已处理、未处理和已完成的图片资源
				switch (orderTypeInt) 
				{
				case 0:
					
					hashMap.put("ordertype", R.drawable.unhandleflag);
					
					break;

				case 1:
					
					hashMap.put("ordertype", R.drawable.handleflag);
					
					break;
					
				case 2:
					
					hashMap.put("ordertype", R.drawable.finishflag);
					
					break;

				// Any other status puts no ordertype key at all, so code reading these maps must
				// handle its absence.
				default:
					break;
				}
				
				hashMap.put("macthumb", jsonobject.getString("macthumb"));
				hashMap.put("macaddtime", jsonobject.getString("macaddtime"));
				hashMap.put("mactitle",jsonobject.getString("mactitle"));
				hashMap.put("maccontent", jsonobject.getString("maccontent"));
				
				list.add(hashMap);
				
			}
			return true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			
		}
		return false;
	}
	/**
	 * Fills one repair order's details; ordertype becomes a status label string rather than the
	 * drawable id GetMaintainList stores, so maps from the two methods are not interchangeable.
	 */
	public static boolean GetMaintainInfo(Context context,HashMap<String, Object>hashMap,String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取查看维修详情->" + strURL + urlPostStr);
		SamDebug.println("GetMaintainInfo->\n" + jsondata);
		
		try 
		{
			JSONObject jsonobject = new JSONObject(jsondata);
			hashMap.put("macid", jsonobject.getInt("macid"));
			hashMap.put("mactitle", jsonobject.getString("mactitle"));
			hashMap.put("maccontent", jsonobject.getString("maccontent"));
			hashMap.put("periodtime", jsonobject.getString("periodtime"));
			hashMap.put("ordernumber", jsonobject.getString("ordernumber"));
			//0 为未处理,1为已处理，2为已完成
			switch (jsonobject.getInt("ordertype")) 
			{
			case 0:
				
				hashMap.put("ordertype","未处理");
				
				break;
				
			case 1:
				
				hashMap.put("ordertype","已处理");
				
				break;
				
			case 2:
				
				hashMap.put("ordertype","已完成");
				
				break;

			// An unknown status puts nothing, so any ordertype the map already held stays
			// untouched.
			default:
				break;
			}
			
			
			hashMap.put("macthumb", jsonobject.getString("macthumb"));
			hashMap.put("macimage", jsonobject.getString("macimage"));
			
			hashMap.put("macaddtime", jsonobject.getString("macaddtime"));
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns an int instead of a boolean: 0 when onlyone is -1, -1 when parsing throws, and 1
	 * otherwise.
	 */
	public static int GetPlacedOrderInfo(Context context,HashMap<String, Object>hashMap,List<HashMap<String, Object>>list,String strURL,String urlPostStr)
	{
		InternetHandler internetHandler=new InternetHandler(context);
		
		String jsondate=internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取查看对某条资讯所下订单的内->" + strURL + urlPostStr);
		SamDebug.println(" GetPlacedOrderInfo->\n" + jsondate);
				
		try 
		{
			JSONObject jsonObject=new JSONObject(jsondate);
			
			
			// Without onlyone every field is skipped and the result is still 1, so a 1 alone does
			// not show that hashMap was filled.
			if (jsonObject.has("onlyone")) 
			{
				if (jsonObject.getInt("onlyone")==-1) 
				{
					return 0;
				}
				else
				{
					hashMap.put("faname", jsonObject.getString("faname"));
					hashMap.put("headimage", jsonObject.getString("headimage"));
				
					hashMap.put("content", jsonObject.getString("content"));
					hashMap.put("addtime", jsonObject.getString("addtime"));
					hashMap.put("fa_id", jsonObject.getInt("fa_id"));
					hashMap.put("shou_id", jsonObject.getInt("shou_id"));
					// zhu_id and list are optional, while storeid is required and stored as a
					// string.
					if (jsonObject.has("zhu_id")) 
						{
							hashMap.put("zhu_id", jsonObject.getInt("zhu_id"));
						}
						hashMap.put("storeid",jsonObject.getString("storeid"));
						
						if (jsonObject.has("list")) 
						{
						
						JSONArray arry = jsonObject.getJSONArray("list");
						for (int i = 0; i < arry.length(); i++) 
						{
							// Each list element becomes a message map with content, time, faxin
							// and images as strings, appended to the caller's list.
							JSONObject json = arry.getJSONObject(i);
							HashMap<String, Object> hash = new HashMap<String, Object>();
							hash.put("content", json.getString("content"));
							hash.put("addtime", json.getString("addtime"));
							hash.put("faxin", json.getString("faxin"));
							hash.put("images", json.getString("images"));
							list.add(hash);
						}
					}
						
				}
			}
			return 1;
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return -1;
	}
	/**********************************************帐号我的订单部分**********************************************/
	public static int GetUnreadComment(Context context,String strURL,String urlPostStr)
	{
		// Returns zcount as a plain int instead of filling a map.
		InternetHandler internetHandler=new InternetHandler(context);
		String jsondate=internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取我未读评论的条数" + strURL + urlPostStr);
		SamDebug.println("GetUnreadComment->\n" + jsondate);
		
		// size stays -1 unless zcount is present and non-null, so -1 covers both a failed parse
		// and a missing count, while a real count of 0 returns 0.
		int size = -1;
		try 
		{
			JSONObject jsonObject=new JSONObject(jsondate);
			{
				
				if (!jsonObject.isNull("zcount")) 
				{
					size = jsonObject.getInt("zcount");
				}
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return size;
	}
	/**
	 * Appends one map per post the user wrote, with counts and id as ints and text fields as
	 * strings.
	 */
	public static boolean GetMyInviteList(Context context, List<HashMap<String, Object>> list, String strURL, String urlpostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlpostStr);
		
		SamDebug.println("获取我历史贴吧列表URL->" + strURL + urlpostStr);
		SamDebug.println("GetMaintainList->\n" + jsondata);
							
		try
		{
			JSONArray jsonarry = new JSONArray(jsondata);
			for (int i = 0; i < jsonarry.length(); i++) 
			{
				JSONObject jsonobject = jsonarry.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("tietype", jsonobject.getString("tietype"));
				hashMap.put("content", jsonobject.getString("content"));
				// tie_addtime is display text joining the time and the region name with two
				// spaces, for example time 10:30 and region Garden give 10:30  Garden.
				hashMap.put("tie_addtime", jsonobject.getString("tie_addtime") + "  " +jsonobject.getString("regionname"));
				hashMap.put("thumbs", jsonobject.getString("thumbs"));
				hashMap.put("headimage", jsonobject.getString("headimage"));
				hashMap.put("praisecount", jsonobject.getInt("praisecount"));
				hashMap.put("replycount", jsonobject.getInt("replycount"));
				hashMap.put("tie_id", jsonobject.getInt("tie_id"));
				hashMap.put("nickname", jsonobject.getString("nickname"));
				list.add(hashMap);				
			}
			return true;
		} catch (Exception e) 
		{			
			e.printStackTrace();
		}
		return true;
	}
	public static boolean GetMyReceComment(Context context, List<HashMap<String, Object>> list, String strURL, String urlpostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlpostStr);
		
		SamDebug.println(" 获取贴吧中我收到的评论URL->" + strURL + urlpostStr);
		SamDebug.println("GetMyReceComment->\n" + jsondata);
				
		try
		{
			JSONArray jsonarry = new JSONArray(jsondata);
			for (int i = 0; i < jsonarry.length(); i++) 
			{
				JSONObject jsonobject = jsonarry.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("faname", jsonobject.getString("faname"));
				hashMap.put("content", ":" + jsonobject.getString("content"));
				hashMap.put("tie_addtime", jsonobject.getString("tie_addtime"));
				hashMap.put("headimage", jsonobject.getString("headimage"));
				hashMap.put("zhutieid", jsonobject.getInt("zhutieid"));
				hashMap.put("faid", jsonobject.getInt("faid"));
				hashMap.put("beihuiname", "@我");
				list.add(hashMap);				
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * The response is an object whose headimage and nickname are read once and copied into every
	 * map built from the list array.
	 */
	public static boolean GetMySendComment(Context context,List<HashMap<String, Object>>list,String strURL, String urlpostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlpostStr);
		
		SamDebug.println("获取贴吧中我发出的评论URL->" + strURL + urlpostStr);
		SamDebug.println("GetMySendComment->\n" + jsondata);
				
		try 
		{
			JSONObject jsonobject = new JSONObject(jsondata);
			String ConheadimageStr = jsonobject.getString("headimage");
			String ConnicknameStr = jsonobject.getString("nickname");
			
			JSONArray jsonarray = jsonobject.getJSONArray("list");
			for (int i = 0; i < jsonarray.length(); i++) 
			{
				JSONObject object = jsonarray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				// beihuiname is put only when non-null, unlike GetMyReceComment where it is always
				// @我; content gets the same leading colon, and tie_id is kept as a String.
				if(!object.isNull("beihuiname"))
				{
					hashMap.put("beihuiname",object.getString("beihuiname"));
				}
				
				hashMap.put("content", ":" + object.getString("content"));
				hashMap.put("tie_addtime", object.getString("tie_addtime"));
				hashMap.put("tie_id", object.getString("tie_id"));
				hashMap.put("zhutieid", object.getInt("zhutieid"));
				hashMap.put("headimage", ConheadimageStr);
				hashMap.put("nickname", ConnicknameStr);
				list.add(hashMap);			
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	//我的定单
	
	public static boolean GetMyOrder(Context context,List<HashMap<String, Object>> list,String strURL, String urlPostStr)
	{
		// Appends one order message per array element; weidu 1 adds the unread_bg drawable under
		// unreadIcon, and a null newscontent becomes an empty string so the key is present in
		// every map.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondate = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取我的店铺的订单->" + strURL + urlPostStr);
		SamDebug.println("GetMyOrder->\n" + jsondate);

		try
		{
			JSONArray jsonarray = new JSONArray(jsondate);
			for (int i = 0; i < jsonarray.length(); i++)
			{
				JSONObject jsonObject = jsonarray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("usxinid", jsonObject.getInt("usxinid"));
				hashMap.put("content", jsonObject.getString("content"));
				hashMap.put("addtime", jsonObject.getString("addtime"));
				hashMap.put("faname", jsonObject.getString("faname"));
				hashMap.put("headimage", jsonObject.getString("headimage"));
				hashMap.put("shouname", jsonObject.getString("shouname"));
				if(jsonObject.getInt("weidu")==1)
				{
					hashMap.put("unreadIcon", R.drawable.unread_bg);
				}
							
				if (!jsonObject.isNull("newscontent")) 
				{
					hashMap.put("newscontent", jsonObject.getString("newscontent"));
				}
				else 
				{
					hashMap.put("newscontent", "");
				}
				
				hashMap.put("newsid", jsonObject.getInt("newsid"));								
				list.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	//电话分类
	public static boolean GetPhoneCategory(Context context, List<HashMap<String, Object>>list, String strURL, String urlPostStr)
	{
		// Maps each phone category to its numeric styletelid and its name, in array order.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取电话分类URL->" + strURL + urlPostStr);
		SamDebug.println("GetPhoneCategory->\n" + jsondata);
				
		try
		{
			JSONArray jsonarray = new JSONArray(jsondata);
			for (int i = 0; i < jsonarray.length(); i++) 
			{
				JSONObject object = jsonarray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("styletelid", object.getInt("styletelid"));
				hashMap.put("styletelname", object.getString("styletelname"));
				list.add(hashMap);				
			}
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	//电话列表
	public static boolean GetPhoneList(Context context, List<HashMap<String, Object>>list, String strURL, String urlPostStr)
	{
		// Each entry keeps id, name, number and address; all four are required, so an entry
		// without address ends parsing.
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取电话分类URL->" + strURL + urlPostStr);
		SamDebug.println("GetPhoneInf->\n" + jsondata);
				
		try 
		{
			JSONArray jsonarray = new JSONArray(jsondata);
			
			for (int i = 0; i < jsonarray.length(); i++) 
			{
				JSONObject jsonobject = jsonarray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("phoneid", jsonobject.getInt("phoneid"));
				hashMap.put("nametel", jsonobject.getString("nametel"));
				hashMap.put("numbertel",jsonobject.getString("numbertel"));
				hashMap.put("address", jsonobject.getString("address"));
				list.add(hashMap);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	
	
	/**
	 * Reads the regionlist array inside an object; regionid, belongsstyle and muren are required
	 * ints for every region.
	 */
	public static boolean GetMyRegionsData(Context context, List<HashMap<String, Object>>list, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取我的全部小区信息URL->" + strURL + urlPostStr);
		SamDebug.println("GetMyRegionsData->\n" + jsondata);
				
		try 
		{
			JSONObject jsonparent = new JSONObject(jsondata);
			JSONArray jsonarray = jsonparent.getJSONArray("regionlist");
			
			for (int i  = 0; i < jsonarray.length(); i++) 
			{
				JSONObject jsonobject = jsonarray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("regionid", jsonobject.getInt("regionid"));
				hashMap.put("regionname", jsonobject.getString("regionname"));
				hashMap.put("belongsstyle", jsonobject.getInt("belongsstyle"));
				hashMap.put("muren", jsonobject.getInt("muren"));
				list.add(hashMap);
			}		
			return true;		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Handles coupon entries whose fields vary: several keys are optional and later checks can
	 * override earlier ones, so the order of the if blocks decides the final values.
	 */
	public static boolean GetMyCouponsListData(Context context, List<HashMap<String, Object>>list, String strURL, String userIDStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, userIDStr);
		
		SamDebug.println("获取我的优惠券列表URL->" + strURL + userIDStr);
		SamDebug.println("GetMyCouponsListData->\n" + jsondata);
				
		try
		{
			JSONArray jsonarray = new JSONArray(jsondata);
			for (int i = 0; i < jsonarray.length(); i++) 
			{
				JSONObject obj = jsonarray.getJSONObject(i);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				if(obj.has("couponsid"))
				{
					hashMap.put("couponsid", obj.getInt("couponsid"));
				}
				// couponsuserid, when present, replaces couponsid, but the second couponsid check
				// further down puts couponsid back when that key exists too: an element with both
				// ends with its couponsid value, one with only couponsuserid ends with that.
				if(obj.has("couponsuserid"))
				{
					hashMap.put("couponsid", obj.getInt("couponsuserid"));
				}
				if(obj.has("couponsstyle"))
				{
					hashMap.put("couponsstyle", obj.getInt("couponsstyle"));
				}
				else
				{
					hashMap.put("couponsstyle", 1);
				}
				if(obj.has("couponsid"))
				{
					hashMap.put("couponsid", obj.getInt("couponsid"));
				}
				// shelves, when present, overrides couponsstyle, which otherwise comes from
				// couponsstyle or defaults to 1: an element with couponsstyle 2 and shelves 0 ends
				// with 0.
				if(obj.has("shelves"))
				{
					hashMap.put("couponsstyle", obj.getInt("shelves"));
				}
				if(obj.has("couponscount"))
				{
					hashMap.put("couponsGetcount", obj.getInt("couponscount"));
				}
				hashMap.put("couponsthumb", obj.getString("couponsthumb"));
				hashMap.put("couponstitle", obj.getString("couponstitle"));
				// couponsnumber 0 becomes 不限 and other counts become decimal strings, 5 becoming
				// "5", so unlike GetHomePageData this key always holds a String.
				int couponsnumberInt = obj.getInt("couponsnumber");
				if(couponsnumberInt == 0)
				{
					hashMap.put("couponsnumber", "不限");
				}
				else
				{
					hashMap.put("couponsnumber", String.valueOf(couponsnumberInt));
				}
				if(obj.has("storename"))
				{
					hashMap.put("storename", obj.getString("storename"));
				}					
				hashMap.put("couponsdue", obj.getString("couponsdue"));				
				list.add(hashMap);
			}						
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
		return true;
	}
	/**
	 * Every key is optional and most are copied in raw JSON type via get, so the map holds only
	 * what the server sent.
	 */
	public static boolean GetCouponData(Context context, HashMap<String, Object> couponHashMap, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取我的优惠券信息URL->" + strURL + urlPostStr);
		SamDebug.println("GetCouponData->\n" + jsondata);
				
		try 
		{
			JSONObject jsonObject = new JSONObject(jsondata);
			
			if(jsonObject.has("couponsimage"))
			{
				couponHashMap.put("couponsimage", jsonObject.get("couponsimage"));
			}
			if(jsonObject.has("couponsdescribe"))
			{
				// TextUtils.isEmpty is true for null or zero-length text; in that case the fixed
				// text 无更多描述 is stored instead of the empty description.
				String strTempDesc = jsonObject.getString("couponsdescribe");
				if(!TextUtils.isEmpty(strTempDesc))
				{
					couponHashMap.put("couponsdescribe", jsonObject.get("couponsdescribe"));
				}
				else
				{
					couponHashMap.put("couponsdescribe", "无更多描述");
				}
				
			}
			if(jsonObject.has("allcount"))
			{
				couponHashMap.put("allcount", jsonObject.get("allcount"));
			}
			if(jsonObject.has("didcount"))
			{
				couponHashMap.put("didcount", jsonObject.get("didcount"));
			}
			if(jsonObject.has("usercoupons"))
			{
				couponHashMap.put("usercoupons", jsonObject.get("usercoupons"));
			}
			if(jsonObject.has("storename"))
			{
				couponHashMap.put("storename", jsonObject.get("storename"));
			}			
			if(jsonObject.has("couponsUsernumber"))
			{
				couponHashMap.put("couponsUsernumber", jsonObject.get("couponsUsernumber"));
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
		return false;
	}
	/**
	 * Copies region base fields in raw JSON types; address defaults to 无 when null or missing and
	 * isAdded to 0, derived from belongss in the same way as GetHomePageData.
	 */
	public static boolean GetRegionBaseData(Context context, HashMap<String, Object> regionBaseHashMap, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取小区基本信息(切换小区界面)GetRegionBaseData的url->" + strURL + urlPostStr);
		SamDebug.println("获取小区基本信息(切换小区界面)GetRegionBaseData数据->\n" + jsondata);
				
		try 
		{
			JSONObject jsonobject = new JSONObject(jsondata);
			regionBaseHashMap.put("regionid", jsonobject.get("regionid"));
			regionBaseHashMap.put("thumb", jsonobject.get("thumb"));
			regionBaseHashMap.put("regionName", jsonobject.get("regionName"));
			regionBaseHashMap.put("cityname", jsonobject.get("cityname"));
			regionBaseHashMap.put("certification", jsonobject.get("certification"));
			if(jsonobject.isNull("address"))
			{
				regionBaseHashMap.put("address", "无");
			}
			else
			{
				regionBaseHashMap.put("address", jsonobject.get("address"));
			}
			
			if(jsonobject.has("belongss"))
			{
				if(!jsonobject.isNull("belongss"))
				{
					regionBaseHashMap.put("isAdded", jsonobject.get("belongss"));
				}
				else
				{
					regionBaseHashMap.put("isAdded", 0);
				}
			}
			else
			{
				regionBaseHashMap.put("isAdded", 0);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Walks an array that may contain JSON nulls; those slots are skipped, so the list can be
	 * shorter than the array.
	 */
	public static boolean GetStowData(Context context, List<HashMap<String, Object>>list, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取商家店铺列表GetStowData的url->" + strURL + urlPostStr);
		SamDebug.println("获取商家店铺列表GetStowData数据->\n" + jsondata);
				
		try 
		{
			JSONArray jsonarray = new JSONArray(jsondata);
			
			for (int i = 0; i < jsonarray.length(); i++) 
			{
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				if(!jsonarray.isNull(i))
				{
					JSONObject jsonobject = jsonarray.getJSONObject(i);
					hashMap.put("storeid", jsonobject.get("storeid"));
					hashMap.put("storename", jsonobject.get("storename"));
					hashMap.put("thumb", jsonobject.get("thumb"));
					hashMap.put("couponsonce", jsonobject.get("couponsonce"));
					// The JSON key Newscontent is stored as NewsContent, the same renaming
					// GetShoppingStoreData uses.
					hashMap.put("NewsContent", jsonobject.get("Newscontent"));
					hashMap.put("quantity", jsonobject.get("quantity"));
					hashMap.put("storeuserid", jsonobject.get("storeuserid"));		
					
					if(!jsonobject.isNull("metypename"))
					{
						hashMap.put("metypename", jsonobject.get("metypename"));
					}
					else
					{
						hashMap.put("metypename", "未增加标签分类");
					}
					
					// storestyle is copied as storeStyle only when present and non-null, then
					// compared with 2 to decide whether the thumbnail is also stored as
					// shareImage.
					if(jsonobject.has("storestyle") && !jsonobject.isNull("storestyle"))
					{
						hashMap.put("storeStyle", jsonobject.getInt("storestyle"));
					}
					//storestyle为2时用缩略图作为分享图片
					if(jsonobject.getInt("storestyle") == 2)
					{
						hashMap.put("shareImage", jsonobject.get("thumb"));
					}
					
					// url is optional and put only when present and non-null.
					if(jsonobject.has("url") && !jsonobject.isNull("url"))
					{
						hashMap.put("url", jsonobject.getString("url"));
					}
					
					list.add(hashMap);
				}				
			}			
			return true;			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Parses a mixed list where storetype decides the shape of each map: types 0 and 2 are stores
	 * with news, goods and labels, any other type is a phone listing with tel, address and call
	 * count.
	 */
	public static boolean GetShoppingStoreData(Context context, List<HashMap<String, Object>> list, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取商家店铺列表GetStowData的url->" + strURL + urlPostStr);
		SamDebug.println("获取商家店铺列表GetStowData数据->\n" + jsondata);
				
		try
		{
			JSONArray jsonarray = new JSONArray(jsondata);
			
			for (int i = 0; i < jsonarray.length(); i++) 
			{
				if(!jsonarray.isNull(i))
				{
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					JSONObject jsonobject = jsonarray.getJSONObject(i);
					int typeInt = jsonobject.getInt("storetype");
					hashMap.put("storetype", typeInt);
					
					//storetype为0或2时按商家店铺解析，其余按电话信息解析；2时另设分享图片
					if(typeInt == 0 || typeInt == 2)
					{						
						hashMap.put("storeid", jsonobject.get("storeid"));
						hashMap.put("storename", jsonobject.get("storename"));
						hashMap.put("thumb", jsonobject.get("thumb"));
						if(typeInt == 2)
						{
							hashMap.put("shareImage", jsonobject.get("thumb"));
						}						
						hashMap.put("couponsonce", jsonobject.get("couponsonce"));
						hashMap.put("NewsContent", jsonobject.get("Newscontent"));
						hashMap.put("quantity", jsonobject.get("quantity"));
						if(jsonobject.has("storeuserid"))
						{								
							hashMap.put("storeuserid", jsonobject.get("storeuserid"));
						}
						if(!jsonobject.isNull("metypename"))
						{
							hashMap.put("metypename", jsonobject.get("metypename"));
						}
						else
						{
							hashMap.put("metypename", "未增加标签分类");
						}
						//获取店铺中商品列表
						if(jsonobject.has("shoplist"))
						{
							//在商品列表中，对商品价格进行拼接，同时对缩略图也进行相应的拼接
							JSONArray shoplistAr = jsonobject.getJSONArray("shoplist");
							// Goods prices and thumbnails are flattened into two #-separated
							// strings in the same order, so position k in one matches position k
							// in the other: prices 12 and 30 give 12#30, one good gives 12 with no
							// separator, an empty shoplist gives empty strings.
							String goodsPriceStr = "";
							String goodThumbStr = "";
							JSONObject tempObj;
							for(int j = 0; j < shoplistAr.length(); j ++)
							{
								tempObj = shoplistAr.getJSONObject(j);
								goodsPriceStr += tempObj.getString("shop_price");
								goodThumbStr += tempObj.getString("thumb");
								if(j != shoplistAr.length() - 1)
								{
									//使用#分隔每个商品
									goodsPriceStr += "#";
									goodThumbStr += "#";
								}
							}
							hashMap.put("goodsPrice", goodsPriceStr);
							hashMap.put("goodsThumb", goodThumbStr);
						}	
						if(jsonobject.has("url") && !jsonobject.isNull("url"))
						{
							hashMap.put("url", jsonobject.getString("url"));
						}
					}
					else
					{
						// Phone-type entries store callnumber as calledCount, the same renaming
						// used in GetStoreHomeData.
						hashMap.put("storeid", jsonobject.get("storeid"));
						hashMap.put("storename", jsonobject.get("storename"));
						hashMap.put("tel", jsonobject.get("tel"));
						hashMap.put("address", jsonobject.get("address"));	
						hashMap.put("calledCount", jsonobject.get("callnumber"));
					}										
					
					list.add(hashMap);
				}				
			}						
			return true;			
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
		return false;
	}
	/**
	 * Builds three outputs from store label data: labelNameList holds parent labels,
	 * LabelSubitemList holds each parent with its child labels, and sortItemList receives three
	 * sort lists in the order store, coupons, news on success.
	 */
	public static boolean GetStoreLables(Context context, List<HashMap<String, Object>> labelNameList,List<StoreLableItem> LabelSubitemList, List<List<HashMap<String, Object>>> sortItemList, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取商家标签列表GetStoreLable的url->" + strURL + urlPostStr);
		SamDebug.println("获取商家标签列表GetStoreLable数据->\n" + jsondata);
				
		try 
		{
			JSONObject tempJsonObject = new JSONObject(jsondata);			
			
			JSONArray labelListAr;
			JSONArray sortAr;
			//如果标签有更新，那么就不要以前缓存的json数据，直接使用传递过来的数据
			if(!tempJsonObject.isNull("update") && tempJsonObject.getInt("update") == 1)
			{
				// On update the version number is saved under StoreLableVersion and the raw JSON
				// is written to AppLife/data/storeLableJson before parsing, so a later call
				// without update can read the same data from that file.
				JSONObject jsonobjectTotal = new JSONObject(jsondata);
				if(jsonobjectTotal.has("version") && !jsonobjectTotal.isNull("version"))
				{
					SharedPreferencesHandler.putInt(context, "StoreLableVersion", jsonobjectTotal.getInt("version"));
				}

				RWFile.WriteFile1("AppLife/data/", "storeLableJson", jsondata);
				
				
				
				labelListAr = jsonobjectTotal.getJSONArray("metype");
				
				// A synthetic parent with id 0 and name 全部 is added first, with a single child 全部
				// of id 0, so position 0 in labelNameList and LabelSubitemList stands for all
				// labels.
				StoreLableItem strLableItemClass = new StoreLableItem();
				strLableItemClass.parentLableID = 0;
				strLableItemClass.parentLableName = "全部";
				//添加一级标签
				HashMap<String, Object> hashMapChilItem;
				HashMap<String, Object>hMap=new HashMap<String, Object>();			
				hMap.put("parentLableID", strLableItemClass.parentLableID);
				hMap.put("parentLableName",strLableItemClass.parentLableName);
				labelNameList.add(hMap);
				hashMapChilItem = new HashMap<String, Object>();
				hashMapChilItem.put("childLableID", 0);
				hashMapChilItem.put("childLableName", "全部");
				strLableItemClass.itemList.add(hashMapChilItem);
				LabelSubitemList.add(strLableItemClass);
				// Each real parent also gets a leading 全部 child with id 0 before its own children:
				// parents with 3 and 0 children give itemList sizes 4 and 1, and labelNameList
				// ends with 3 entries counting the synthetic one.
				for(int i = 0; i < labelListAr.length(); i ++)
				{					
					StoreLableItem strLableItemClassTemp = new StoreLableItem();
					JSONObject jsonobject = labelListAr.getJSONObject(i);
					strLableItemClassTemp.parentLableID = jsonobject.getInt("metypeids");
					strLableItemClassTemp.parentLableName = jsonobject.getString("metypenames");
					
					hMap=new HashMap<String, Object>();			
					hMap.put("parentLableID", strLableItemClassTemp.parentLableID);
					hMap.put("parentLableName",strLableItemClassTemp.parentLableName);
					labelNameList.add(hMap);
					
					JSONArray lableAr = jsonobject.getJSONArray("metypearray");
					hashMapChilItem = new HashMap<String, Object>();
					hashMapChilItem.put("childLableID", 0);
					hashMapChilItem.put("childLableName", "全部");
					strLableItemClassTemp.itemList.add(hashMapChilItem);
					
					for(int j = 0; j < lableAr.length(); j ++)
					{
						JSONObject jsobj = lableAr.getJSONObject(j);
						hashMapChilItem = new HashMap<String, Object>();
						hashMapChilItem.put("childLableID", jsobj.getInt("metypeid"));
						hashMapChilItem.put("childLableName", jsobj.getString("metypename"));
						strLableItemClassTemp.itemList.add(hashMapChilItem);
					}
					
					LabelSubitemList.add(strLableItemClassTemp);
				}
				
				
				JSONObject sortimObject = jsonobjectTotal.getJSONObject("shuaxuan");
				/**
				 * 商铺的排序分类
				 */
				sortAr = sortimObject.getJSONArray("store");
				// Each sort list also starts with sortID 0 named 全部; sortItemList is read by
				// position 0, 1 and 2, so the order of these three blocks must stay fixed.
				List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();
				HashMap<String, Object> hTempList;
				hTempList = new HashMap<String, Object>();
				hTempList.put("sortID", 0);
				hTempList.put("sortName", "全部");
				tempList.add(hTempList);
				for (int i = 0; i < sortAr.length(); i++) 
				{
					JSONObject json = sortAr.getJSONObject(i);
					HashMap<String, Object> hashMapc = new HashMap<String, Object>();					
					hashMapc.put("sortID", json.getInt("shuaxuanid"));
					hashMapc.put("sortName", json.getString("shuaxuanname"));
					tempList.add(hashMapc);
				}
				
				sortItemList.add(tempList);

				/**
				 * 优惠券排序分类
				 */
				sortAr = sortimObject.getJSONArray("coupons");
				tempList = new ArrayList<HashMap<String,Object>>();
				hTempList = new HashMap<String, Object>();
				hTempList.put("sortID", 0);
				hTempList.put("sortName", "全部");
				tempList.add(hTempList);
				for (int i = 0; i < sortAr.length(); i++) 
				{
					JSONObject json = sortAr.getJSONObject(i);
					HashMap<String, Object> hashMapc = new HashMap<String, Object>();					
					hashMapc.put("sortID", json.getInt("shuaxuanid"));
					hashMapc.put("sortName", json.getString("shuaxuanname"));
					tempList.add(hashMapc);
				}
				
				sortItemList.add(tempList);
				
				/**
				 * 资讯排序分类
				 */
				sortAr = sortimObject.getJSONArray("news");
				tempList = new ArrayList<HashMap<String,Object>>();
				hTempList = new HashMap<String, Object>();
				hTempList.put("sortID", 0);
				hTempList.put("sortName", "全部");
				tempList.add(hTempList);
				for (int i = 0; i < sortAr.length(); i++) 
				{
					JSONObject json = sortAr.getJSONObject(i);
					HashMap<String, Object> hashMapc = new HashMap<String, Object>();					
					hashMapc.put("sortID", json.getInt("shuaxuanid"));
					hashMapc.put("sortName", json.getString("shuaxuanname"));
					tempList.add(hashMapc);
				}
				
				sortItemList.add(tempList);
				
				// This return skips the file read below; the cached path repeats the same building
				// steps on the saved text.
				return true;
			}
			
			
			//加载缓存文件
			jsondata = RWFile.ReadFile(FileOperation.getSDFolderPath("AppLife/data/") + "/" + "storeLableJson");
			
			// Without update the data comes from the file saved by an earlier update call, read
			// from the folder FileOperation.getSDFolderPath gives for AppLife/data/; text that
			// does not parse goes to the catch.
			JSONObject jsonobjectTotal = new JSONObject(jsondata);
			
			labelListAr = jsonobjectTotal.getJSONArray("metype");
			
			// The steps below mirror the update path exactly, so a change to the label or sort
			// layout must be made in both places.
			StoreLableItem strLableItemClass = new StoreLableItem();
			strLableItemClass.parentLableID = 0;
			strLableItemClass.parentLableName = "全部";
			//添加一级标签
			HashMap<String, Object> hashMapChilItem;
			HashMap<String, Object> hashMapParentItem;
			hashMapParentItem=new HashMap<String, Object>();			
			hashMapParentItem.put("parentLableID", strLableItemClass.parentLableID);
			hashMapParentItem.put("parentLableName",strLableItemClass.parentLableName);
			labelNameList.add(hashMapParentItem);
			hashMapChilItem = new HashMap<String, Object>();
			hashMapChilItem.put("childLableID", 0);
			hashMapChilItem.put("childLableName", "全部");
			strLableItemClass.itemList.add(hashMapChilItem);
			LabelSubitemList.add(strLableItemClass);
			for(int i = 0; i < labelListAr.length(); i ++)
			{					
				StoreLableItem strLableItemClassTemp = new StoreLableItem();
				JSONObject jsonobject = labelListAr.getJSONObject(i);
				strLableItemClassTemp.parentLableID = jsonobject.getInt("metypeids");
				strLableItemClassTemp.parentLableName = jsonobject.getString("metypenames");
				
				hashMapParentItem=new HashMap<String, Object>();			
				hashMapParentItem.put("parentLableID", strLableItemClassTemp.parentLableID);
				hashMapParentItem.put("parentLableName",strLableItemClassTemp.parentLableName);
				labelNameList.add(hashMapParentItem);
				
				JSONArray lableAr = jsonobject.getJSONArray("metypearray");
				hashMapChilItem = new HashMap<String, Object>();
				hashMapChilItem.put("childLableID", 0);
				hashMapChilItem.put("childLableName", "全部");
				strLableItemClassTemp.itemList.add(hashMapChilItem);
				
				for(int j = 0; j < lableAr.length(); j ++)
				{
					JSONObject jsobj = lableAr.getJSONObject(j);
					hashMapChilItem = new HashMap<String, Object>();
					hashMapChilItem.put("childLableID", jsobj.getInt("metypeid"));
					hashMapChilItem.put("childLableName", jsobj.getString("metypename"));
					strLableItemClassTemp.itemList.add(hashMapChilItem);
				}
				
				LabelSubitemList.add(strLableItemClassTemp);
			}
			
			
			JSONObject sortimObject = jsonobjectTotal.getJSONObject("shuaxuan");
			/**
			 * 商铺的排序分类
			 */
			sortAr = sortimObject.getJSONArray("store");
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> hTempList;
			hTempList = new HashMap<String, Object>();
			hTempList.put("sortID", 0);
			hTempList.put("sortName", "全部");
			tempList.add(hTempList);
			for (int i = 0; i < sortAr.length(); i++) 
			{
				JSONObject json = sortAr.getJSONObject(i);
				HashMap<String, Object> hashMapc = new HashMap<String, Object>();					
				hashMapc.put("sortID", json.getInt("shuaxuanid"));
				hashMapc.put("sortName", json.getString("shuaxuanname"));
				tempList.add(hashMapc);
			}
			
			sortItemList.add(tempList);

			/**
			 * 优惠券排序分类
			 */
			sortAr = sortimObject.getJSONArray("coupons");
			tempList = new ArrayList<HashMap<String,Object>>();
			hTempList = new HashMap<String, Object>();
			hTempList.put("sortID", 0);
			hTempList.put("sortName", "全部");
			tempList.add(hTempList);
			for (int i = 0; i < sortAr.length(); i++) 
			{
				JSONObject json = sortAr.getJSONObject(i);
				HashMap<String, Object> hashMapc = new HashMap<String, Object>();					
				hashMapc.put("sortID", json.getInt("shuaxuanid"));
				hashMapc.put("sortName", json.getString("shuaxuanname"));
				tempList.add(hashMapc);
			}
			
			sortItemList.add(tempList);
			
			/**
			 * 资讯排序分类
			 */
			sortAr = sortimObject.getJSONArray("news");
			tempList = new ArrayList<HashMap<String,Object>>();
			hTempList = new HashMap<String, Object>();
			hTempList.put("sortID", 0);
			hTempList.put("sortName", "全部");
			tempList.add(hTempList);
			for (int i = 0; i < sortAr.length(); i++) 
			{
				JSONObject json = sortAr.getJSONObject(i);
				HashMap<String, Object> hashMapc = new HashMap<String, Object>();					
				hashMapc.put("sortID", json.getInt("shuaxuanid"));
				hashMapc.put("sortName", json.getString("shuaxuanname"));
				tempList.add(hashMapc);
			}
			
			sortItemList.add(tempList);
			
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}				
		return true;
	}
	
	/**
	 * 获取我的小区列表
	 * @param context
	 * @param regionList
	 * @param strURL
	 * @param strPostURL
	 * @return
	 */
	public static boolean GetMyRegionList(Context context, List<HashMap<String,Object>> regionList, String strURL, String strPostURL)
	{
		// The parameter string sent is &UID= followed by strPostURL, so the caller passes only the
		// user id value.
		InternetHandler handler = new InternetHandler(context);
		
		String jsonData = handler.getDataByHttpNew(strURL, "&UID=" + strPostURL);
		
		SamDebug.println("获取我的小区列表url->" + strURL + "&UID=" + strPostURL);
		SamDebug.println("我的小区json数据->" + jsonData);
		
		try
		{
			// AttentionList must exist inside the object; without it the call throws and returns
			// false with regionList unchanged.
			JSONObject myjsonobject = new JSONObject(jsonData);
			JSONArray arry = myjsonobject.getJSONArray("AttentionList");
			for (int i = 0; i < arry.length(); i++) 
			{
				JSONObject obj = arry.getJSONObject(i);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("regionId", obj.getInt("regionId"));
				hm.put("regionName", obj.getString("regionName"));
				hm.put("regionImage", obj.getString("regionImage"));
				// suoshu defaults to 0 when absent, so every region map carries it.
				if(obj.has("suoshu"))
				{
					hm.put("suoshu", obj.getInt("suoshu"));
				}
				else
				{
					hm.put("suoshu", 0);
				}
				regionList.add(hm);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * 获取商品列表
	 * @param context
	 * @param goodList
	 * @param strURL
	 * @param postStr
	 * @return
	 */
	public static boolean GetGoods(Context context, List<HashMap<String, Object>> goodList, String strURL, String postStr)
	{
		// JSON shop_ keys are renamed to goods keys: shop_name to goodsName, shop_price to
		// goodsPrice (plain text, without the ￥ prefix GetHomePageData adds), shop_id to goodsID
		// and shop_describe to goodsDescribe.
		InternetHandler handler = new InternetHandler(context);
		
		String jsonData = handler.getDataByHttpNew(strURL, postStr);
		
		SamDebug.println("获取商品列表url->" + strURL + postStr);
		SamDebug.println("商品列表json数据->" + jsonData);
		
		try
		{
			JSONArray arry = new JSONArray(jsonData);
			for (int i = 0; i < arry.length(); i++) 
			{
				JSONObject obj = arry.getJSONObject(i);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("goodsName", obj.getString("shop_name"));
				hm.put("goodsPrice", obj.getString("shop_price"));
				hm.put("goodsThumb", obj.getString("thumb"));
				hm.put("goodsID", obj.getInt("shop_id"));
				hm.put("goodsDescribe", obj.getString("shop_describe"));
				goodList.add(hm);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * 获取单个商品
	 * @param context
	 * @param singleGoodsHashMap
	 * @param strURL
	 * @param urlPostStr
	 * @return
	 */
	public static boolean GetSingleGoods(Context context, HashMap<String, String> singleGoodsHashMap, String strURL, String urlPostStr)
	{
		// Every field is optional; the map is typed String, so store_id is read as an int and
		// converted with String.valueOf, 42 becoming "42", and a non-numeric store_id throws and
		// returns false.
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取单个商品url->" + strURL + urlPostStr);
		SamDebug.println("单个商品json数据->" + jsondata);
		
		try
		{
			JSONObject obj = new JSONObject(jsondata);
			if(obj.has("thumb") && !obj.isNull("thumb"))
			{
				singleGoodsHashMap.put("thumb", obj.getString("thumb"));
			}
			if(obj.has("image") && !obj.isNull("image"))
			{
				singleGoodsHashMap.put("image", obj.getString("image"));
			}
			if(obj.has("store_id") && !obj.isNull("store_id"))
			{
				singleGoodsHashMap.put("storeID", String.valueOf(obj.getInt("store_id")));
			}
			if(obj.has("shop_price") && !obj.isNull("shop_price"))
			{
				singleGoodsHashMap.put("goodsPrice", obj.getString("shop_price"));
			}
			if(obj.has("shop_describe") && !obj.isNull("shop_describe"))
			{
				singleGoodsHashMap.put("goodsDescribe", obj.getString("shop_describe"));
			}
			if(obj.has("shop_name") && !obj.isNull("shop_name"))
			{
				singleGoodsHashMap.put("goodsName", obj.getString("shop_name"));
			}
			if(obj.has("store_name") && !obj.isNull("store_name"))
			{
				singleGoodsHashMap.put("storeName", obj.getString("store_name"));
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Fills a small shop summary; the stopname value is passed through StringUtil.replaceBlank
	 * before being stored as storeName, while image and describe are copied as read.
	 */
	public static boolean GetWeidianInfo(Context context, HashMap<String, Object> weidianHashMap, String strURL, String urlPostStr)
	{
		InternetHandler internetHandler = new InternetHandler(context);
		
		String jsondata = internetHandler.getDataByHttpNew(strURL, urlPostStr);
		
		SamDebug.println("获取微店url->" + strURL + urlPostStr);
		SamDebug.println("微店json数据->" + jsondata);
		
		try
		{
			JSONObject obj = new JSONObject(jsondata);
			if(obj.has("stopname") && !obj.isNull("stopname"))
			{
				weidianHashMap.put("storeName", StringUtil.replaceBlank(obj.getString("stopname")));
			}
			if(obj.has("shopimg") && !obj.isNull("shopimg"))
			{
				weidianHashMap.put("image", obj.getString("shopimg"));
			}
			if(obj.has("shopdetail") && !obj.isNull("shopdetail"))
			{
				weidianHashMap.put("describe", obj.getString("shopdetail"));
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
}

/*
 * Fetches home-screen data as JSON through InternetHandler, turns each entry into a HashMap (or
 * groups them into Tree zones) via parseOne, and dispatches taps on those entries to activities,
 * phone calls or APK downloads. get and getTree send the locally stored serial and rebuild only
 * when the server's serial differs, saving the new serial in SharedPreferences under the savePath
 * key. Share text and about text from the responses are cached in SharedPreferences, and
 * onItemClick reads the share text back. Download state lives in the static maps asycetaskMap and
 * progressMap, keyed by an MD5-derived file name, and appNameForLog is set in onItemClick before
 * downloadSofeWare's dialog callbacks log with it.
 */
package cn.selnelin.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import cn.selnelin.applife.FoShanInfoGridActivity;
import cn.selnelin.applife.GalleryActivity;
import cn.selnelin.applife.GuideViewActivity;
import cn.selnelin.applife.ImageMixTextActivity;
import cn.selnelin.applife.MainActivity;
import cn.selnelin.applife.NearRegionActivity;
import cn.selnelin.applife.R;
import cn.selnelin.applife.ViewContentWebviewActivity;
import cn.selnelin.entity.MainGridType;
import cn.selnelin.internet.DownloadAPKTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.redraw.DownloadProgressDialog;
import cn.selnelin.utils.APKUtils;
import cn.selnelin.utils.CommonOperate;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.LOGForService;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.zone.Tree;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取信息[后台获取，数据以JSON格式存储]，再 解析
 *
 */
public class GetHomeData {
	/**
	 * JSON keys of the server responses. JSON_KEY_SHARE_ITEM and JSON_KEY_SHARE_SMS hold the same
	 * string, so per-item share text (parseOne) and top-level share text (get, getTree,
	 * getLocationApplist) use one key name at different levels. JSON_KEY_SHARE_SMS also serves as
	 * the SharedPreferences key for the cached text.
	 */
	static final String JSON_KEY_HOMELIST = "homelist";
	static final String JSON_KEY_ID = "id";
	static final String JSON_KEY_NAME = "name";
	static final String JSON_KEY_ICON = "icon";
	static final String JSON_KEY_TYPE = "type";
	static final String JSON_KEY_PICLIST = "piclist";
	static final String JSON_KEY_THUMBLIST = "thumblist";
	static final String JSON_KEY_TID = "tid";
	static final String JSON_KEY_UPID = "upid";
	static final String JSON_KEY_URL = "url";
	static final String JSON_KEY_ZONE = "zone";
	static final String JSON_KEY_SHARE_ITEM = "sharesms";
	static final String JSON_KEY_SHARE_SMS = "sharesms";
	static final String JSON_KEY_ABOUT = "aboutstr";
	/**
	 * Static and overwritten on each tap of a soft item, so the confirm and cancel log entries
	 * carry the name of the last soft item tapped.
	 */
	static String appNameForLog = "";
	
	/**
	 * Returns true only when the server serial differs from the stored one and the whole response
	 * parses; it returns false when the serial is unchanged or on a JSONException. Each homelist
	 * element is a zone with zoneid, zonename and an applist whose entries go through parseOne
	 * into that zone's node list.
	 */
	public static boolean getTree(Context context, List<Tree> tree,
			String server,String savePath){
		InternetHandler myHandler = new InternetHandler(context);
		
		// 读取本地记录的版本号
		int iSaveSerial = SharedPreferencesHandler.getInt(context, savePath, -1);
		// 本地数据文件不存在时，重新获取全部数据
    	File saveFile = new File(FileOperation.getSDFolderPath("AppLife/data/") + "/" +savePath);
    	// Sending -1 makes the comparison below differ from any server serial other than -1. For
    	// example, a stored serial of 5 with a deleted file sends serial=-1; the server's 5
    	// differs, so the tree is rebuilt and 5 is stored again.
    	if(!saveFile.exists())
    		iSaveSerial = -1 ;
		String param = "&serial=" + Integer.toString(iSaveSerial);
		String data = myHandler.getDataByHttpWithIMSI1(server, param);
		try {
			JSONObject jsonMain = new JSONObject(data);
			// A missing or non-numeric serial throws JSONException, which is caught below and
			// gives false.
			int iReadSerial = jsonMain.getInt("serial");
			//如果记录不一致
			if (iReadSerial != iSaveSerial) {
				// 保存记录
				SharedPreferencesHandler.putInt(context, savePath, iReadSerial);
				//清除所有数据
				tree.clear();
				// 读取全部主界面的数据
				JSONArray jsonTempArray = jsonMain.getJSONArray(JSON_KEY_HOMELIST);
				for (int i = 0; i < jsonTempArray.length(); i++) {
					Tree mTree=new Tree();
					JSONObject jsonOneItem;
					jsonOneItem = jsonTempArray.getJSONObject(i);
					mTree.parentID=jsonOneItem.getInt("zoneid");
					mTree.parentName=jsonOneItem.getString("zonename");
					JSONArray jsonTempArray1 =jsonOneItem.getJSONArray("applist");
					for (int j0 = 0; j0 < jsonTempArray1.length(); j0++) {
						JSONObject jsonOneItem1 = jsonTempArray1.getJSONObject(j0);
						// parseOne catches its own JSONException, so a malformed app entry is
						// dropped while the rest of the zone is still read.
						parseOne(mTree.node, jsonOneItem1);
					}
					tree.add(mTree);
				}
				
				// 分享
				if (jsonMain.has(JSON_KEY_SHARE_SMS)) {
					if (!jsonMain.getString(JSON_KEY_SHARE_SMS).equals("")) {
						String temShareStr = jsonMain.getString(JSON_KEY_SHARE_SMS);
						SharedPreferencesHandler.putString(context,
								JSON_KEY_SHARE_SMS, temShareStr);
					}
				}
				//关于信息
				if(jsonMain.has(JSON_KEY_ABOUT)){
					if (!jsonMain.getString(JSON_KEY_ABOUT).equals("")) {
						String temAboutStr = jsonMain.getString(JSON_KEY_ABOUT);
						SharedPreferencesHandler.putString(context,
								JSON_KEY_ABOUT, temAboutStr); 
					}
				}
				return true ;
				
			}	
		} catch (JSONException e) {
			e.printStackTrace();
			SamDebug.println("getMainGridData erro-->" + e.toString());
		}	
		return false ;
		
	}
	/**
	 * Uses the same serial protocol as getTree but adds homelist entries flat into listDatas
	 * without clearing it, so the caller must pass an empty list to avoid duplicates.
	 */
	public static boolean get(Context context,
			List<HashMap<String, Object>> listDatas, String server,String savePath) {
		InternetHandler myHandler = new InternetHandler(context);
		
		// 读取本地记录的版本号
		int iSaveSerial = SharedPreferencesHandler.getInt(context, savePath, -1);
		// 本地数据文件不存在时，重新获取全部数据
    	File saveFile = new File(FileOperation.getSDFolderPath("AppLife/data/") + "/" +savePath);
    	if(!saveFile.exists())
    		iSaveSerial = -1 ;
		String param = "&serial=" + Integer.toString(iSaveSerial);
		
		String data = myHandler.getDataByHttpWithIMSI1(server, param);
		try {
			JSONObject jsonMain = new JSONObject(data);
			int iReadSerial = jsonMain.getInt("serial");
			//如果记录不一致
			if (iReadSerial != iSaveSerial) {
				// 保存记录
				SharedPreferencesHandler.putInt(context, savePath, iReadSerial);
				// 读取全部主界面的数据
				JSONArray jsonTempArray = jsonMain.getJSONArray(JSON_KEY_HOMELIST);
				for (int i = 0; i < jsonTempArray.length(); i++) {
					JSONObject jsonOneItem;
					jsonOneItem = jsonTempArray.getJSONObject(i);
					parseOne(listDatas, jsonOneItem);
				}
				
				// 分享
				if (jsonMain.has(JSON_KEY_SHARE_SMS)) {
					if (!jsonMain.getString(JSON_KEY_SHARE_SMS).equals("")) {
						String temShareStr = jsonMain.getString(JSON_KEY_SHARE_SMS);
						SharedPreferencesHandler.putString(context,
								JSON_KEY_SHARE_SMS, temShareStr);
					}
				}
				//关于信息
				if(jsonMain.has(JSON_KEY_ABOUT)){
					if (!jsonMain.getString(JSON_KEY_ABOUT).equals("")) {
						String temAboutStr = jsonMain.getString(JSON_KEY_ABOUT);
						SharedPreferencesHandler.putString(context,
								JSON_KEY_ABOUT, temAboutStr); 
					}
				}
				return true ;
				
			}	
		} catch (JSONException e) {
			e.printStackTrace();
			SamDebug.println("getMainGridData erro-->" + e.toString());
		}	
		return false ;
		
	}
	/**
	 * 获取地区的应用
	 */
	public static boolean getLocationApplist(Context context,List<HashMap<String, Object>> listDatas,
			String server,String fusedLocation,StringBuilder operator){
	
		// Has no serial check: each call parses the full homelist and returns true unless the JSON
		// fails. The operator name is returned by appending to the caller's StringBuilder, and
		// only when it is non-empty.
		InternetHandler myHandler = new InternetHandler(context);
		String param = "";
		// An empty location string sends no lonlat parameter at all.
		if(!fusedLocation.equals(""))
			param = "&lonlat=" + fusedLocation;
		else
			param = "";
		 
		String data = myHandler.getDataByHttpWithIMSI1(server, param);
		try {
			JSONObject jsonMain = new JSONObject(data);
			//运营商
			if(jsonMain.has("operator")){
				if(!jsonMain.getString("operator").equals("")){
					operator.append(jsonMain.getString("operator"));
				}
			}
			
			JSONArray jsonTempArray = jsonMain.getJSONArray(JSON_KEY_HOMELIST);
			for (int i = 0; i < jsonTempArray.length(); i++) {
				JSONObject jsonOneItem;
				jsonOneItem = jsonTempArray.getJSONObject(i);
				parseOne(listDatas, jsonOneItem);
			}
			// 分享
			if (jsonMain.has(JSON_KEY_SHARE_SMS)) {
				if (!jsonMain.getString(JSON_KEY_SHARE_SMS).equals("")) {
					String temShareStr = jsonMain.getString(JSON_KEY_SHARE_SMS);
					SharedPreferencesHandler.putString(context,
							JSON_KEY_SHARE_SMS, temShareStr);
				}
			}
			//关于信息
			if(jsonMain.has(JSON_KEY_ABOUT)){
				if (!jsonMain.getString(JSON_KEY_ABOUT).equals("")) {
					String temAboutStr = jsonMain.getString(JSON_KEY_ABOUT);
					SharedPreferencesHandler.putString(context,
							JSON_KEY_ABOUT, temAboutStr); 
				}
			}
			return true ;
			
		} catch (JSONException e) {
			e.printStackTrace();
			SamDebug.println("getMainGridData erro-->" + e.toString());
		}	
		return false ;
	}
	public static void GetRegionMapList(Context context,
			List<HashMap<String, Object>> listDatas, String server,String fusedLocation){
		// Adds regions from the Region array, skipping any whose regionName already appears in
		// listDatas, including regions added earlier in the same loop. For example, [A, B, A] on
		// an empty list adds A and B only. Every exception is caught and only printed, so the
		// caller gets no failure signal.
		InternetHandler myHandler = new InternetHandler(context);
		String param = "&lonlat=" + fusedLocation;
		String data = myHandler.getDataByHttpNew(server, param);
		try {
			JSONObject jsonMain = new JSONObject(data);
			
			JSONArray jsonTempArray = jsonMain.getJSONArray("Region");
			for (int i = 0; i < jsonTempArray.length(); i++) {
				boolean isExist = false ;
				JSONObject jsonOneItem;
				jsonOneItem = jsonTempArray.getJSONObject(i);
				HashMap<String, Object> hashItem = new HashMap<String, Object>();
				hashItem.put("regionName", jsonOneItem.getString("regionName"));
				String temMapName = hashItem.get("regionName").toString();
				// Each existing entry must hold a regionName; the comparison is by exact string.
				if(listDatas.size() > 0){
					for(int j = 0;j < listDatas.size();j++){
						if(temMapName.equals(listDatas.get(j).get("regionName").toString())){
							isExist = true;
							break;
						}
					}
				}
				if(!isExist){
					// Only new regions get the remaining fields. regionId is stored as an int,
					// while lat and lon are kept as strings.
					hashItem.put("regionId", jsonOneItem.getInt("regionId"));
					hashItem.put("Url", jsonOneItem.getString("Url"));
					hashItem.put("lat", jsonOneItem.getString("lat"));
					hashItem.put("lon", jsonOneItem.getString("lon"));
					listDatas.add(hashItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	/**
	 * Builds one map with name, icon_src, icon, type and id, then adds fields by type. Because the
	 * add is the last step, any JSONException drops the whole item. Any type other than tid, hytxl
	 * or piclist must carry a url, or the item is dropped.
	 */
	public static void parseOne(List<HashMap<String, Object>> listDatas, JSONObject jsonOneItem){
		try {
			HashMap<String, Object> hashItem = new HashMap<String, Object>();
			hashItem.put("name", jsonOneItem.getString(JSON_KEY_NAME));
			hashItem.put("icon_src", jsonOneItem.getString(JSON_KEY_ICON));
			// icon is a placeholder drawable resource id; the server's icon address is kept
			// separately in icon_src.
			hashItem.put("icon", R.drawable.ic_launcher);
			hashItem.put("type", jsonOneItem.getString(JSON_KEY_TYPE));
			hashItem.put("id", jsonOneItem.getInt(JSON_KEY_ID));
			SamDebug.println("id::::::"+hashItem.get(JSON_KEY_ID));
			//分享信息放在每个应用内部
			if (jsonOneItem.has(JSON_KEY_SHARE_ITEM)) {
				if (!jsonOneItem.getString(JSON_KEY_SHARE_ITEM).equals("")) {
					hashItem.put("share_sms_item", jsonOneItem.getString(JSON_KEY_SHARE_ITEM));  
				}
			}
			// getString turns numeric JSON values into text, which is why onItemClick can cast tid
			// to String.
			if (jsonOneItem.getString(JSON_KEY_TYPE).equals(MainGridType.tid.name())) {
				hashItem.put("tid", jsonOneItem.getString(JSON_KEY_TID));
				hashItem.put("upid", jsonOneItem.getString(JSON_KEY_UPID));
			} else if (jsonOneItem.getString(JSON_KEY_TYPE).equals(
					MainGridType.hytxl.name())) {
				// 此类型无需额外字段
			} else if (jsonOneItem.getString(JSON_KEY_TYPE).equals(
					MainGridType.piclist.name())) {
				// Both picture lists are optional; if one is missing, its key is absent and
				// GalleryActivity receives a null list extra.
				if (jsonOneItem.has(JSON_KEY_PICLIST)) {
					JSONArray temJbArray = jsonOneItem
							.getJSONArray(JSON_KEY_PICLIST);
					ArrayList<String> items = new ArrayList<String>();
					for (int i1 = 0; i1 < temJbArray.length(); i1++) {
						items.add(temJbArray.getString(i1));
					}
					hashItem.put(JSON_KEY_PICLIST, items);// 存储着本则信息所有的图片地址(保存在服务器中)
				}
				if (jsonOneItem.has(JSON_KEY_THUMBLIST)) {
					JSONArray temJbArray = jsonOneItem
							.getJSONArray(JSON_KEY_THUMBLIST);
					ArrayList<String> items = new ArrayList<String>();
					for (int i1 = 0; i1 < temJbArray.length(); i1++) {
						items.add(temJbArray.getString(i1));
					}
					hashItem.put(JSON_KEY_THUMBLIST, items);// 存储着本则信息所有的缩略图片地址(保存在服务器中)
				}
			} else {
				SamDebug.println("主界面数据传来的URL："+jsonOneItem.getString(JSON_KEY_URL));
				hashItem.put(JSON_KEY_URL, jsonOneItem.getString(JSON_KEY_URL));
			}
			listDatas.add(hashItem);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 应用页面，单击响应事件
	 * @param context
	 * @param hashItem
	 */
	public static void onItemClick(Context context, HashMap<String, Object> hashItem){
		// Share text is chosen in order: the item's own non-empty share_sms_item, then the cached
		// top-level share text, then the app name plus the default welcome text.
		String temSharedStr = "";
		if (hashItem.containsKey("share_sms_item")) {
			temSharedStr = (String) hashItem.get("share_sms_item");
			if (temSharedStr.equals("")){
				temSharedStr = SharedPreferencesHandler.getString(context, GetHomeData.JSON_KEY_SHARE_SMS,
						context.getResources()
								.getString(R.string.app_name)
								+ ",欢迎使用：http://m.portal.example/f"); 
			}
		}else{
			 temSharedStr = SharedPreferencesHandler.getString(context, GetHomeData.JSON_KEY_SHARE_SMS,
						context.getResources()
								.getString(R.string.app_name)
								+ ",欢迎使用：http://m.portal.example/f");
		}
		// Dispatch compares the type string with MainGridType constant names. A type matching no
		// branch, such as hytxl, does nothing on tap.
		if (hashItem.get("type").equals(MainGridType.tid.name())) { // 有子项的类型
			Intent intent = new Intent();
			intent.setClass(context, MainActivity.class);
			intent.putExtra("targetID", (String) hashItem.get("tid")); // 将id传递给列表
			intent.putExtra("share_sms", temSharedStr);
			
			context.startActivity(intent);
		} else if (hashItem.get("type").equals(MainGridType.phone.name())) { // 电话号码
			CommonOperate.startThePhone(context, (String) hashItem.get("url"));
		} else if (hashItem.get("type").equals(MainGridType.url.name())) {

			Intent intent = new Intent(context, ViewContentWebviewActivity.class);
			intent.putExtra("title", (String) hashItem.get("name"));
			intent.putExtra("url", (String) hashItem.get("url"));
			intent.putExtra("share_sms", temSharedStr);
			context.startActivity(intent);
		} else if (hashItem.get("type").equals(MainGridType.list.name())){
			Intent intent = new Intent(context,FoShanInfoGridActivity.class);
			//初始 名称
			intent.putExtra("title", (String) hashItem.get("name"));
			//信息列表获取的url
			intent.putExtra("url",(String) hashItem.get("url"));
			//传递部门id
			intent.putExtra("id", (Integer) hashItem.get("id"));  
			intent.putExtra("share_sms", temSharedStr);
			context.startActivity(intent);
		} else if (hashItem.get("type").equals(MainGridType.soft.name())) { // 软件
			try {
				// A soft item's url has the form "downloadAddress#packageName". For example,
				// "dl/app.apk#pkg.name" splits into the address and the package to look for. A url
				// without '#' throws ArrayIndexOutOfBoundsException, which ends in the error toast
				// below.
				String temStr = (String) hashItem.get("url");
				String url[] = temStr.split("#");
				appNameForLog = (String) hashItem.get("name");
				// 如果 已安装则启动
				if (APKUtils.hasTheApp(context, url[1])){
					CommonOperate.startTheAppByPackageName(context, url[1]);
					String operate = "RUN";
					LOGForService.WriteLog(context, 
							FileOperation.getSDFolderPath("AppLife/data/") + "/" + "log.txt",appNameForLog,operate);
				}else{
					// Only addresses containing ".apk" are downloaded; any other address opens in
					// the web view.
					if (url[0].contains(".apk")){
						// The MD5 of the download address plus ".apk" names the saved file and
						// keys both maps, so repeated taps on the same address find the same task.
						String fileFullPath = MD5.getMD5Str(url[0]) + ".apk";
						String softwareName = hashItem.get("name").toString();
						// An existing task means the download has already begun; its progress
						// dialog is shown again instead of starting a second task. If showing it
						// throws, a toast tells the user to wait.
						if(asycetaskMap.containsKey(fileFullPath)){
							DownloadProgressDialog temDialog = progressMap.get(fileFullPath);
							if(temDialog != null){		//当弹出窗口被销毁后，button的事件没有反应
								try {
									temDialog.show();
								} catch (Exception e) {
									Toast.makeText(context, "软件正在下载，请等待", Toast.LENGTH_SHORT).show();
								}
							}
						}else{
							downloadSofeWare(context,url[0], fileFullPath, softwareName);
						}
					}else{
						Intent intent = new Intent(context, ViewContentWebviewActivity.class);
						intent.putExtra("title", (String) hashItem.get("name"));
						intent.putExtra("url", url[0]);
						context.startActivity(intent);
					}
				}				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "打开软件出错", Toast.LENGTH_SHORT).show();
			}
		} else if (hashItem.get("type").equals(MainGridType.piclist.name())) {
			Intent intent = new Intent(context, GalleryActivity.class);
			intent.putExtra("title", (String) hashItem.get("name"));
			intent.putStringArrayListExtra("pics",
					(ArrayList<String>) hashItem.get(JSON_KEY_PICLIST));
			intent.putStringArrayListExtra("thumbs",
					(ArrayList<String>) hashItem.get(JSON_KEY_THUMBLIST));
			intent.putExtra("share_sms", temSharedStr);
			context.startActivity(intent);
		} else if (hashItem.get("type").equals(MainGridType.weibo.name())) {
			// The share text is built from the item's url and handed to SharedByWEIBO.
			String temStr =  "我在@好应用 上面发现了好东西,地址:" + hashItem.get("url");
			SharedByWEIBO(context, temStr);
		} else if (hashItem.get("type").equals(MainGridType.operator.name())){
			Intent intent = new Intent(context,NearRegionActivity.class);
			// The url extra is a single space rather than an address.
			intent.putExtra("url", " ");
			intent.putExtra("name", hashItem.get("name").toString());
			context.startActivity(intent);
		} else if (hashItem.get("type").equals(MainGridType.mix.name())) {
			Intent intent = new Intent(context, ImageMixTextActivity.class);
			intent.putExtra("title", (String) hashItem.get("name"));
			context.startActivity(intent);
		}
	}
	
	/**
	 * 分享到微博（暂未实现）
	 * @param context
	 * @param shareStr
	 */
	public static void SharedByWEIBO(Context context , String shareStr){

	}
	public static void isShowGuideView(Context context) {
		// The guide opens when the preference is true or has never been stored (the default is
		// true); only a stored false suppresses it.
		if(SharedPreferencesHandler.getBoolean(context, "Applife108", true)) {
			Intent it = new Intent(context, GuideViewActivity.class);
			context.startActivity(it);
		}
	}
	private static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();

    // Create thread poll with 7 threads
    private static ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(7);

    // Create thread poll without limitations
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Maps the MD5 file name to its download task. onItemClick checks it before downloading, and
     * the confirm handler fills it.
     */
    public static HashMap<String, DownloadAPKTask> asycetaskMap = new HashMap<String, DownloadAPKTask>();
	/**
	 * Looked up in onItemClick under the same file-name key to show the progress of a download
	 * already in progress.
	 */
	public static HashMap<String, DownloadProgressDialog> progressMap = new HashMap<String, DownloadProgressDialog>();
	/**
	 * 下载软件包
	 * @param context
	 * @param uri
	 * @param name
	 * @param softwareName
	 */
	public static void downloadSofeWare(final Context context,final String uri,final String name,String softwareName){
		// Asks the user to confirm the download. Confirming starts a DownloadAPKTask with the
		// folder, the file name and the address; cancelling only writes a log entry.
		ConnectivityManager cm = (ConnectivityManager)		//获取网络状态
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Devices without mobile networking return null here, so the state stays null and the
		// traffic warning is not shown.
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	//没有移动网络的设备为null
		NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
		NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		String messageString = "";
		// The data-traffic warning is added only when mobile is connected and Wi-Fi is
		// disconnected.
		if(mobile == NetworkInfo.State.CONNECTED && wifi == NetworkInfo.State.DISCONNECTED){		//已连接至2/3g网络
			messageString = "您还没安装" + softwareName + ",是否下载安装?(已切换到2g/3g的网络，请注意您的流量哦)";
		}else{
			messageString = "您还没安装" + softwareName + ",是否下载安装?";
		}
		new AlertDialog.Builder(context)
		.setTitle("提示")
		.setMessage(messageString)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
					try {	
						DownloadAPKTask asycetask = new DownloadAPKTask(context);
						// The task is registered before it starts, so a tap arriving during the
						// download already finds it in the map.
						asycetaskMap.put(name, asycetask);
						// From Honeycomb on, a plain execute queues tasks on one serial executor;
						// passing the thread-pool executor lets several downloads run at once.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				        	asycetask.executeOnExecutor(DownloadAPKTask.THREAD_POOL_EXECUTOR,"AppLife/download/",name,uri);
				        } else {
				        	asycetask.execute("AppLife/download/",name,uri);
				        }
						// Logs the confirmation with appNameForLog, the name set by the tap that
						// opened this dialog.
						String operate = "Determine  installation";
						LOGForService.WriteLog(context, 
								FileOperation.getSDFolderPath("AppLife/data/") + "/" + "log.txt",appNameForLog,operate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Cancelling writes only the log entry; no task is created or registered.
					String operate = "Cancel installation";
					LOGForService.WriteLog(context, 
							FileOperation.getSDFolderPath("AppLife/data/") + "/" + "log.txt",appNameForLog,operate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).show();	
	}
}

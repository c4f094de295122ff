/*
 * Holds app-wide state in the single Application object: lists of maps for grids, attention items,
 * call kinds, store labels and sorted label groups, an unread-count map, a tree list, region data
 * and a session string. On creation it installs the crash handler, then decodes the shared bitmap
 * and drawable. Getters return the live objects, not copies. The collection setters other than
 * setListMainGrid clear and refill the existing list or map in place, so references callers
 * already hold see the new contents.
 */
package cn.selnelin.application;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import cn.selnelin.applife.R;
import cn.selnelin.entity.StoreLableItem;
import cn.selnelin.region.RegionData;
import cn.selnelin.utils.CrashHandler;
import cn.selnelin.utils.PostData1;
import cn.selnelin.zone.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainApplication extends Application {
	
	private Bitmap bitmapMore;
	private Drawable drawbleDault;
	private boolean connected;
	/**
	 * Static, so one value is shared by the whole process; GetSessionID and SetSessionID read and
	 * write this same field.
	 */
	public static String sessionID="";

	public List<HashMap<String, Object>> listMainGrid = new ArrayList<HashMap<String, Object>>();
	public List<HashMap<String, Object>> mainAttenList = new ArrayList<HashMap<String, Object>>();
	public List<HashMap<String, Object>> callKindList = new ArrayList<HashMap<String, Object>>();
	public HashMap<String, Integer> unreadFlagHashMap = new HashMap<String, Integer>();
	public List<Tree> mainTree = new ArrayList<Tree>();
	private HashMap<String, String> adpics =  new HashMap<String, String>();
	private HashMap<String, Object>  asyncTask = new HashMap<String, Object>();
	private List<HashMap<String, Object>> openCountList = new ArrayList<HashMap<String,Object>>();
	public List<StoreLableItem> storeLableList=new ArrayList<StoreLableItem>();
	public List<List<HashMap<String, Object>>> storeSortList=new ArrayList<List<HashMap<String,Object>>>();
	public List<HashMap<String, Object>> parentLableList=new ArrayList<HashMap<String,Object>>();
	
	public RegionData mainRegionData = new RegionData();
	/**
	 * Left null here; nothing in this class assigns it.
	 */
	public PostData1 appPostData = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getCrashHandler();
		crashHandler.InitCrashHandler(this);
		// Runs after the crash handler is set up, so the resources below are decoded only once, at
		// process start.
		initBitmap();
	}
	
	private void initBitmap() {
		Resources res = getResources();
		// Decoded once and handed out by getBitmapMore, so every caller shares this single Bitmap
		// object.
		bitmapMore = BitmapFactory.decodeResource(res, R.drawable.more);
		drawbleDault = res.getDrawable(R.drawable.default_img);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	public Bitmap getBitmapMore() {
		return bitmapMore;
	}
	
	public Drawable getDrawableDault() {
		return drawbleDault;
	}
	
	public List<HashMap<String, Object>> getListMainGrid() {
		return listMainGrid;
	}

	public void setListMainGrid(ArrayList<HashMap<String, Object>> listMainGrid) {
		// ArrayList.clone makes a shallow copy: later adds or removes on the caller's list do not
		// reach this one, but the HashMap rows are the same objects in both. The field itself is
		// replaced, so lists obtained earlier from getListMainGrid keep the old contents.
		this.listMainGrid = (List<HashMap<String, Object>>) listMainGrid.clone();
	}

	public HashMap<String, String> getAdpics() {
		return adpics;
	}

	public HashMap<String, Object> getTask() {
		return asyncTask;
	}
	/**
	 * False until setConnectState(true) is called.
	 */
	public boolean getConnectState() {
		return connected;
	}

	public void setConnectState(boolean connected) {
		this.connected = connected;
	}
	
	public List<HashMap<String, Object>> getOpenConutList() {
		return openCountList;
	}
	
	public List<Tree> getMainTree() {
		return mainTree;
	}

	public RegionData getMainRegionData() {
		return mainRegionData;
	}

	public List<HashMap<String, Object>> getMainAttenList() {
		return mainAttenList;
	}
	
	public List<HashMap<String, Object>> getCallKindList() {
		return callKindList;
	}

	public void SetCallKindList(List<HashMap<String, Object>> callKindList) {
		// Clear then addAll keeps the same list object; if the argument is the list returned by
		// getCallKindList, the clear empties it first and nothing is added back.
		this.callKindList.clear();
		this.callKindList.addAll(callKindList);
	}

	public String GetSessionID(){
		return sessionID;
	}
	
	public void SetSessionID(String sessionID){
		this.sessionID=sessionID;
	}

	public HashMap<String, Integer> GetUnreadFlagHashMap() {
		return unreadFlagHashMap;
	}

	public void SetUnreadFlagHashMap(HashMap<String,Integer> flagHashMap) {
		// Keys absent from flagHashMap are dropped by the clear, and later changes to flagHashMap
		// do not reach this map.
		this.unreadFlagHashMap.clear();
		this.unreadFlagHashMap.putAll(flagHashMap);
	}
	
	public void SetStoreLableList(List<StoreLableItem> lableList){
		this.storeLableList.clear();
		this.storeLableList.addAll(lableList);
	}
	
	public List<StoreLableItem> GetStoreLableList(){
		return this.storeLableList;
	}
	
	public void SetStoreParentLableList(List<HashMap<String,Object>> parentLableList){
		this.parentLableList.clear();
		this.parentLableList.addAll(parentLableList);
	}
	
	public List<HashMap<String,Object>> GetStoreParentLableList(){
		return this.parentLableList;
	}
	
	public void SetSortLableList(List<List<HashMap<String,Object>>> sortList){
		this.storeSortList.clear();
		this.storeSortList.addAll(sortList);
	}
	
	public List<List<HashMap<String,Object>>> GetSortLableList(){
		return this.storeSortList;
	}
}

/*
 * Reads a category table from a SQLite file on external storage. getDB opens and checks the file,
 * and getTypeData loads the rows whose upid matches a parent id into the caller's lists.
 */
package cn.selnelin.control;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.SamDebug;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class InfoListData {
	//JSON键
	public static final String JSON_KEY_SHOPNAME = "shopname";
	public static final String JSON_KEY_ADDRESS = "address";
	public static final String JSON_KEY_TEL = "tel";
	
	//数据库
	public static final String LIST_KEY_TID = "tid";
	public static final String LIST_KEY_TNAME = "name";
	public static final String LIST_KEY_HASCHILD = "haschild";
	public static final String LIST_KEY_PARENTIDS = "parentids";
	public static final String LIST_KEY_TUPID = "upid";
	
	//打开数据库
	public static SQLiteDatabase getDB() {
		SQLiteDatabase db=null;
		// Only an existing file is opened, so a missing database yields null instead of a new
		// empty one.
		File file = new File(FileOperation.getSDFolderPath("AppLife/data/") + "type.db");
		SamDebug.println("dbfile-->" + file + "  dbfile.exists(--->" + file.exists());
		if(file.exists()){	
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
			SamDebug.println("db--->" + db);
			if(db == null)
				return null;
			// A file without a readable type table is treated as absent.
			if (!checkDB(db))//判断db是否合法	
				db=null;
		}
		return db;
	}
	
	//判断数据库是否合法
	public static boolean checkDB(SQLiteDatabase db)
	{
		boolean sqlResult=true;
		try
		{
			// Any exception, such as a missing table, makes the check fail.
			db.rawQuery("select * from type", null);
		}catch(Exception e)
		{
			sqlResult=false;
		}
		return sqlResult;
	}
	//将数据库中查询结果存放到hashmap中
	public static boolean getTypeData(SQLiteDatabase db, List<String> listTitleID, 
			List<HashMap<String, Object>> listDatas, String parentID){
		Cursor cursor = db.rawQuery("select * from type where upid = ?", new String[]{parentID});// 从数据中查询upid为parentID的数据
		SamDebug.println("cursor -- >" + cursor.getCount());
		// Both lists are cleared before filling, so they describe only this parent, and
		// listTitleID holds each row's tid at the same index as its map.
		listDatas.clear();
		listTitleID.clear();
		while(cursor.moveToNext()){
			HashMap<String, Object> hashMap =new HashMap<String,Object>();
			hashMap.put(InfoListData.LIST_KEY_TNAME, cursor.getString(cursor.getColumnIndex("name")));
			hashMap.put(InfoListData.LIST_KEY_TID, cursor.getString(cursor.getColumnIndex("tid")));
			listTitleID.add(cursor.getString(cursor.getColumnIndex("tid")));
			hashMap.put(InfoListData.LIST_KEY_TUPID, cursor.getString(cursor.getColumnIndex("upid")));
			hashMap.put(InfoListData.LIST_KEY_PARENTIDS, cursor.getString(cursor.getColumnIndex("parentids")));
			hashMap.put(InfoListData.LIST_KEY_HASCHILD, cursor.getString(cursor.getColumnIndex("haschild")));
			listDatas.add(hashMap);
		}
		cursor.close();
		// Returns true in every case; a parent with no children leaves both lists empty.
		return true;
	}
	
}

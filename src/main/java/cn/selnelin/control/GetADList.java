/*
 * Ad-list refresh: load fetches a JSON array with the IMSI added to the URL. In a single
 * transaction, it empties the ADInfo table and inserts each item's ADTitle, ADURL and isAuth. It
 * returns true when the whole array is stored and false on a JSON error.
 */
package cn.selnelin.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.selnelin.DataBaseHelper.SamDataBaseHelper;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.SamDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态资讯：从服务器取资讯列表，存入本地资讯库(LifeInfoDB的ADInfo表)，ADList从那里显示
 */
public class GetADList {

	public static boolean load(Context context) {
		String data = new InternetHandler(context)
				.getDataByHttpWithIMSI(InternetHandler.SERVER_URL + "fsr/hytxl.php?act=getadlist");
		SQLiteDatabase db = null;
		try {
			// A failed request yields "", which fails to parse here before the database is opened,
			// so the stored list stays unchanged.
			JSONArray arr = new JSONArray(data);
			db = new SamDataBaseHelper(context, "LifeInfoDB", null, 1).getWritableDatabase();
			db.beginTransaction();
			db.delete("ADInfo", null, null);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("ADTitle", obj.getString("ADTitle"));
				values.put("ADURL", obj.getString("ADURL"));
				values.put("isAuth", obj.getString("isAuth"));
				db.insert("ADInfo", null, values);
			}
			db.setTransactionSuccessful();
			return true;
		} catch (JSONException e) {
			SamDebug.println("GetADList erro-->" + e.toString());
			return false;
		} finally {
			if (db != null) {
				// Ending without setTransactionSuccessful rolls back the delete and every insert,
				// e.g. when one item lacks ADURL.
				db.endTransaction();
				db.close();
			}
		}
	}
}

/*
 * Lists apps on the device as records of a display label and a package name.
 * getInstalledPackagesJson covers every installed package, going through the list of maps built by
 * getPackageList. getLauncherAppJson covers activities that answer the main launcher intent, so an
 * app with several launcher activities appears once per activity. getLauncherAppJsonFilePath
 * writes launcher entries as text into the private file json.txt and returns an empty JSONArray.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPackage1 {
	public static final String APP_NAME = "appName";
	public static final String PACKAGE_NAME = "packageName";

	public static JSONArray getInstalledPackagesJson(Context context) {
		JSONArray jsonArray = new JSONArray();

		List<HashMap<String, Object>> list = getPackageList(context);

		SamDebug.println("start get JSONArray");
		for (int i = 0; i < list.size(); i++) {
			JSONObject json = new JSONObject();
			try {
				// If put throws, the partly filled object is still added to the array below.
				json.put(APP_NAME, list.get(i).get(APP_NAME));
				json.put(PACKAGE_NAME, list.get(i).get(PACKAGE_NAME));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(json);
		}
		return jsonArray;
	}

	private static List<HashMap<String, Object>> getPackageList(Context context) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);

		for (PackageInfo pi : packs) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			// loadLabel returns a CharSequence, which is why the map values are typed as Object.
			map.put(APP_NAME, pi.applicationInfo.loadLabel(pm));
			map.put(PACKAGE_NAME, pi.packageName);

			list.add(map);
			SamDebug.println("get app -->" + pi.applicationInfo.loadLabel(pm));
		}
		return list;
	}

	public static JSONArray getLauncherAppJson(Context context) {
		JSONArray jsonArray = new JSONArray();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = context.getPackageManager();
		// A flags value of 0 requests no extra filtering of the resolved activities.
		List<ResolveInfo> packs = pm.queryIntentActivities(mainIntent, 0);
		System.out.println("queryIntentActivities size--->" + packs.size());
		int i = 0;
		for (ResolveInfo pi : packs) {

			JSONObject json = new JSONObject();
			try {
				json.put(APP_NAME, pi.loadLabel(pm));
				json.put(PACKAGE_NAME, pi.activityInfo.packageName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(json);

			System.out.println("getIntentA--->" + i++);
		}
		return jsonArray;
	}

	public static JSONArray getLauncherAppJsonFilePath(Context context) {
		JSONArray jsonArray = new JSONArray();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> packs = pm.queryIntentActivities(mainIntent, 0);
		System.out.println("queryIntentActivities size--->" + packs.size());
		int i = 0;
		try {

			// MODE_APPEND keeps earlier output, so repeated calls leave several bracketed lists
			// one after another in the same file.
			FileOutputStream outStream = context.openFileOutput("json.txt",
					Context.MODE_APPEND);
			outStream.write("[".getBytes());
			for (ResolveInfo pi : packs) {
				outStream.write("{\"appName\":".getBytes());
				outStream.write((pi.loadLabel(pm) + ",").getBytes());
				outStream.write("\"packageName\":".getBytes());
				outStream.write((pi.activityInfo.packageName + "},")
						.getBytes());
				System.out.println("getIntentA--->" + i++);
			}
			outStream.write("]".getBytes());
			outStream.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
}

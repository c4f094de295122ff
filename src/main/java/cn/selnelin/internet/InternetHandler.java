/*
 * Network helpers: isConnect checks the active connection, and getDataByHttpNew performs a GET and
 * returns the body as UTF-8 text. The two IMSI variants pass the URL through AddIMSI first.
 * Failures return "" instead of throwing, so callers test for an empty string or let their parser
 * fail.
 */
package cn.selnelin.internet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.selnelin.utils.AddIMSI;
import cn.selnelin.utils.SamDebug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络连接与HTTP GET
 */
public class InternetHandler {
	// 服务器地址：应用访问服务器的唯一设置，所有接口地址都以它开头
	public static String SERVER_URL = "http://127.0.0.1:9000/";

	private Context mContext;

	public InternetHandler(Context context) {
		mContext = context;
	}

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no network, so the null check must come
		// first.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GET url+params(params形如"&key=value&...")，返回服务器的回复(UTF-8)，失败返回""
	 */
	public String getDataByHttpNew(String url, String params) {
		String strURL = url + params;
		SamDebug.println("getDataByHttpNew url--->" + strURL);
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) new URL(strURL).openConnection();
			urlConn.setConnectTimeout(20000);// 20秒
			urlConn.setReadTimeout(20000);
			// Any status other than 200 returns "" here; the connection is still released in
			// finally.
			if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				SamDebug.println("getDataByHttpNew code--->" + urlConn.getResponseCode());
				return "";
			}
			InputStream is = urlConn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The body is buffered as bytes and decoded once at the end, so a multibyte UTF-8
			// character split across two 4 KB reads is still decoded correctly.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			SamDebug.println("getDataByHttpNew erro:" + e.toString());
			return "";
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
	}

	/**
	 * 带IMSI参数的GET
	 */
	public String getDataByHttpWithIMSI(String url) {
		return getDataByHttpNew(AddIMSI.add(mContext, url), "");
	}

	public String getDataByHttpWithIMSI1(String url, String params) {
		// Unlike getDataByHttpWithIMSI, params are appended before AddIMSI sees the URL.
		return getDataByHttpNew(AddIMSI.add(mContext, url + params), "");
	}
}

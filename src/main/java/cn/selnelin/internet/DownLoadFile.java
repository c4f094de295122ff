/*
 * Saves the body of a GET request to folder/fileName through SamFile, with 20-second connect and
 * read timeouts. It returns true when SamFile's result is non-null and false on any exception.
 */
package cn.selnelin.internet;

import cn.selnelin.utils.SamDebug;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到 SD卡/folder/fileName
 */
public class DownLoadFile {

	public static boolean downLoad(String uri, String folder, String fileName) {
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(uri).openConnection();
			urlConn.setConnectTimeout(20000);
			urlConn.setReadTimeout(20000);
			boolean ok = new SamFile().write2SDFromInput(folder, fileName, urlConn.getInputStream()) != null;
			urlConn.disconnect();
			return ok;
		} catch (Exception e) {
			SamDebug.println("downLoad erro:" + e.toString());
			return false;
		}
	}
}

/*
 * Fetches content over HTTP in two ways: reading a whole response as one string, or saving a URL's
 * stream to a file through SamFile unless that file already exists. getInputStreamFromUrl opens
 * the raw stream that downFile writes out. Every network call replaces the shared m_URL field with
 * the address it parses.
 */
package cn.selnelin.internet;

import cn.selnelin.utils.SamDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 从URL下载文件
 * 
 * 
 */
public class SamHttpDownLoad {

	private URL m_URL = null;

	/*
	 * 输入URL地址，返回String
	 */
	public String DownLoadFile(String strURL) {
		HttpURLConnection urlConn = null;
		BufferedReader buffReader = null;
		StringBuffer sb = new StringBuffer();
		try {
			m_URL = new URL(strURL);
			urlConn = (HttpURLConnection) m_URL.openConnection();
			// Connecting and reading each time out after 30 seconds, and a timeout lands in the
			// catch below, so the method returns "".
			urlConn.setConnectTimeout(30000);
			urlConn.setReadTimeout(30000);
			SamDebug.println("\u5f00\u59cb\u83b7\u53d6\u670d\u52a1\u5668\u53cd\u9988\u7ed9\u5ba2\u6237\u7aef\u7684\u6570\u636e\uff01\uff01\uff01");
			buffReader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			SamDebug.println("\u5df2\u83b7\u53d6\u5230\u670d\u52a1\u5668\u53cd\u9988\u7ed9\u5ba2\u6237\u7aef\u7684\u6570\u636e");
			String strLine = "";
			// readLine drops line terminators, so the lines are joined with no separator; a body
			// of "a\nb" comes back as "ab".
			while ((strLine = buffReader.readLine()) != null) {
				sb.append(strLine);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			SamDebug.println("DownLoadFile erro:" + ex.toString());
			// Any failure, such as a malformed URL or an error while opening the stream, gives an
			// empty string rather than an exception.
			return "";
		}finally {
			try {
				buffReader.close();
				urlConn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				SamDebug.println("DownLoadFile close erro:" + e.toString());
			}
		}
		SamDebug.println("\u8bfb\u53d6\u5b8c\u6bd5\uff0c\u4ee5\u5b57\u7b26\u4e32\u7684\u5f62\u5f0f\u8fd4\u56de");
		return sb.toString();
	}

	/**
	 * 输入URL、保存文件路径、保存后的文件名
	 */
	public int downFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		try {
			SamFile fileUtils = new SamFile();
			// 若文件存在则退出
			if (fileUtils.isFileExist(path + fileName)) {
				// Return codes: 1 when the file already exists, -1 when writing yields null or
				// anything throws, and 0 when the file was written.
				return 1;
			} else {
				inputStream = getInputStreamFromUrl(urlStr);
				File resultFile = fileUtils.write2SDFromInput(path, fileName,
						inputStream);
				if (resultFile == null) {
					return -1;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return 0;
	}

	/**
	 * 从输入URL获取给定到的，URL对应的文件流
	 */
	public InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		m_URL = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) m_URL.openConnection();
		// The caller owns the returned stream and must close it, as downFile does in its finally
		// block.
		return urlConn.getInputStream();
	}

};

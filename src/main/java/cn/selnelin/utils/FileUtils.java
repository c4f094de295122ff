package cn.selnelin.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	public static String getSDPath() {
		// The path ends with "/" so a file name can be appended directly.
		return Environment.getExternalStorageDirectory()+"/";
	}
	/**
	 * strPath must end with a separator, since the two are joined without one.
	 */
	public static boolean isExit(String strPath,String strFileName) {
		File file=new File(strPath+strFileName);
		return file.exists();
	}
}

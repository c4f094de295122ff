package cn.selnelin.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	public static String getSDPath() {
		String SDPATH=Environment.getExternalStorageDirectory()+"/";
		return SDPATH;
	}
	public static boolean isExit(String strPath,String strFileName) {
		File file=new File(strPath+strFileName);
		return file.exists();
	}
}

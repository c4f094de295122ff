/*
 * Helpers over external storage that resolve and create folders, test whether a file exists, save
 * bitmaps as PNG and check free space.
 */
package cn.selnelin.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class FileOperation {

	/**
	 * 返回SD卡上的文件夹绝对路径(以"/"结尾)，不存在则创建
	 * 
	 * @param path
	 *            相对SD卡根目录的路径，如"AppLife/img/"
	 */
	public static String getSDFolderPath(String path) {
		File folder = new File(Environment.getExternalStorageDirectory(), path);
		if (!folder.exists()) {
			// Missing parent folders are created as well.
			folder.mkdirs();
		}
		// The trailing slash lets callers append a file name directly, as SaveBitmap does.
		return folder.getAbsolutePath() + "/";
	}

	public static boolean isFileExist(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * 将图片保存到指定路径
	 */
	public static boolean saveMyBitmap(String filePath, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			SamDebug.println("saveMyBitmap erro:" + e.toString());
			// Any exception, including one from a null bitmap, is logged and reported as false.
			return false;
		}
	}

	/**
	 * SD卡剩余空间是否足够
	 * 
	 * @param size
	 *            需要的字节数
	 */
	public static boolean isAvaiableSpace_b(int size) {
		// The check is strictly greater, so exactly size free bytes counts as not enough.
		return Environment.getExternalStorageDirectory().getUsableSpace() > size;
	}
}

/*
 * Saves a bitmap as fileName.png in an external-storage folder, creating the folder first, and
 * returns whether the write succeeded.
 */
package cn.selnelin.utils;

import android.graphics.Bitmap;

public class SaveBitmap {

	/**
	 * 把图片保存为 SD卡/folder/fileName.png
	 * 
	 * @param folder
	 *            相对SD卡根目录的文件夹，如"AppLife/save/"
	 */
	public static boolean SaveMyStoreLogo(Bitmap bitmap, String folder,
			String fileName) {
		return FileOperation.saveMyBitmap(FileOperation.getSDFolderPath(folder)
				+ fileName + ".png", bitmap);
	}
}

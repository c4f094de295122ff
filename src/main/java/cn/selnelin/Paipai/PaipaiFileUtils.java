/*
 * Writes a bitmap as JPEG at quality 90 into Applife/.format under the given name plus ".JPEG". A
 * file with the same name is overwritten, and any I/O error is printed and swallowed.
 */
package cn.selnelin.Paipai;

import android.graphics.Bitmap;

import cn.selnelin.utils.FileOperation;

import java.io.FileOutputStream;
import java.io.IOException;

public class PaipaiFileUtils {

	/** 把图片存为 Applife/.format/<picName>.JPEG，上传时用这个文件 */
	public static void saveBitmap(Bitmap bm, String picName) {
		try {
			FileOutputStream out = new FileOutputStream(FileOperation.getSDFolderPath("Applife/.format/") + picName + ".JPEG");
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

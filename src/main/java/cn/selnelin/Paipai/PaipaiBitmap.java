/*
 * Holds the static picture state shared between screens: chosen paths in drr, their decoded
 * thumbnails in bmp, and a title and message. revitionImageSize decodes one path at a reduced size
 * for those thumbnails.
 */
package cn.selnelin.Paipai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍拍(发贴/发布资讯/报修等)选图的共享状态
 */
public class PaipaiBitmap {
	/** drr中已解码到bmp的张数 */
	public static int max = 0;
	public static String paipaiTitle = "";
	public static String paipaiMsg = "";
	/** 已选图片的缩小图 */
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	/** 已选图片的路径 */
	public static List<String> drr = new ArrayList<String>();

	/** 按2的幂缩小，直到宽高都不超过1000像素 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		// The bounds pass reads from the stream, so a fresh stream is opened for the real decode
		// below. An unreadable file leaves outWidth negative and the loop then keeps i at 0.
		in.close();
		// Example: 4000x3000 gives i=1 (2000x1500), then i=2 (1000x750), where both sides are at
		// most 1000, so the loop stops at i=2.
		int i = 0;
		while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
			i += 1;
		}
		in = new BufferedInputStream(new FileInputStream(new File(path)));
		// 1 << 2 = 4, so the 4000x3000 example decodes at about 1000x750.
		options.inSampleSize = 1 << i;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}

/*
 * Builds new ARGB_8888 bitmaps from text or from a source bitmap, and caches bitmaps as PNG files.
 * Each drawing method makes an output bitmap, wraps it in a Canvas, and either draws text or
 * composes the source under a PorterDuff mask, so the source bitmap is only read. The two cache
 * methods share one path rule, cacheDir/<key>.png, so a key saved by one screen reads back the
 * same picture in another.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;

/**
 * 图片处理
 */
public class ImageHandler {

	/**
	 * 生成一张写有文字的图片(标题栏按钮用，深灰色16sp)
	 */
	public static Bitmap CreatBitmapWithText(Context context, String text) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff333333);
		paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Sizes are rounded up and kept at least 1 because Bitmap.createBitmap rejects a zero
		// width or height; an empty string gives a bitmap one pixel wide.
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// FontMetrics.ascent is negative, so a baseline at y = -ascent puts the tallest glyph at
		// the top edge, and a height of descent - ascent leaves room below the baseline.
		new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
		return bitmap;
	}

	/**
	 * 生成带倒影的图片(原图下方加半高的渐隐倒影)
	 */
	public static Bitmap createReflectedBitmap(Bitmap originalImage) {
		final int reflectionGap = 4;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// The -1 y scale flips the lower half of the source upside down; for a height of 101 it
		// takes rows 50 to 100, which is 51 rows.
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2,
				width, height - height / 2, matrix, false);
		// The output height is source + 4-pixel gap + reflection, 101 + 4 + 51 = 156 in that
		// example, and the gap stays transparent.
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
				height + reflectionGap + reflectionImage.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0,
				bitmapWithReflection.getHeight(), 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		// DST_IN keeps the pixels already drawn and scales their alpha by the gradient's, from
		// 0x70 at the top of the reflection down to 0 at its bottom, so the reflection fades out.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight(), paint);
		return bitmapWithReflection;
	}

	/**
	 * 把图片裁成圆形(取中间的正方形)
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// A 200x100 source gives size 100, left 50 and top 0, so the centred square is what gets
		// cut.
		int size = Math.min(width, height);
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// The circle drawn first is the destination; SRC_IN then keeps bitmap pixels only where
		// the circle has alpha, and the anti-aliased edge softens the rim.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// roundPx is the corner radius in pixels on both axes; the bitmap is then masked by this
		// shape with SRC_IN, as in toRoundBitmap.
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 把图片暂存到应用的缓存目录(<key>.png)，供另一个界面用getPhotoCache取出
	 */
	public static boolean savePhotoCache(Context context, String key, Bitmap bitmap) {
		// Returns what FileOperation.saveMyBitmap reports for the path built from the app cache
		// directory and key.
		return FileOperation.saveMyBitmap(new File(context.getCacheDir(), key
				+ ".png").getAbsolutePath(), bitmap);
	}

	/**
	 * BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded, so
	 * callers must handle null.
	 */
	public static Bitmap getPhotoCache(Context context, String key) {
		return BitmapFactory.decodeFile(new File(context.getCacheDir(), key
				+ ".png").getAbsolutePath());
	}
}

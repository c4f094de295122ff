/*
 * Loads bitmaps for list positions from three sources tried in order: a URL-keyed map of soft
 * references, an image file on storage, then a download. Storage and network loads run on a
 * five-thread pool. Each result is posted through a Handler, so the callback runs on the thread
 * that built this object. Loaded images go into the shared map, and downloads are also saved under
 * the MD5 of the URL. With scaling on, oversized images are shrunk before caching.
 */
package cn.selnelin.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.Display;

import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SamDebug;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageTask {
	
	public Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();// 线程池中的线程同时写入
	/**
	 * At most five loads run at once; further requests wait in the pool's queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private ImageTaskCallback callback;
	/**
	 * Bound to the Looper of the constructing thread, so an instance must be created on a thread
	 * that has one, normally the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private boolean setSampleSize = false;
	private int reqWidth;
	private int reqHeight;
	
	public ImageTask() {
	}
	
	public ImageTask(Activity mActivity, boolean setSampleSize) {	
		this.setSampleSize = setSampleSize;
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// Targets two thirds of the screen, e.g. a 1080-pixel-wide display gives a reqWidth of
		// 720.
		reqWidth = display.getWidth() * 2 / 3;
		reqHeight = display.getHeight() * 2 / 3;
	}
	
	public ImageTask(Activity mActivity, boolean setSampleSize, int reqWidth, int reqHeight) {
		this.setSampleSize = setSampleSize;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	/**
	 * The file checked is path + fileName, while url serves both as the cache key and as the
	 * download source.
	 */
	public void get(int position, String path, String fileName, String url) {
		String file = path + fileName;
		if (imageCache.containsKey(url) && imageCache.get(url).get() != null) {// 被回收的图片重新读取
			loadDrawableFromCache(position, url);
		}
		else if(FileOperation.isFileExist(file)) {
			loadDrawableFromSD(position, file, url);
		}
		else {
			loadDrawableFromServer(position, url, path);
		}
	}

	private void loadDrawableFromCache(final int position, final String url) {
		SamDebug.println("call loadDrawableFromCache");
		handler.post(new Runnable() {
			@Override
			public void run() {
				SoftReference<Bitmap> softReference = imageCache.get(url);
				// Checked again because the garbage collector may clear the reference between the
				// check in get and this posted run.
				if (softReference.get() != null) {
					if (callback != null) {
						callback.imageLoaded(position, softReference.get());
					}
				}
			}
		});
	}

	private void loadDrawableFromSD(final int position, final String path, final String url) {
		SamDebug.println("call loadDrawableFromSD");
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at full resolution; any shrinking is done afterwards by
					// getBitmapResult.
					options.inSampleSize = 1;
					if (setSampleSize) {	  
						 bitmap = getBitmapResult(BitmapFactory.decodeFile(path, options));
					}
					else {
						
						bitmap = BitmapFactory.decodeFile(path, options);
					}
					if (bitmap != null) {
						imageCache.put(url, new SoftReference<Bitmap>(bitmap));
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.imageLoaded(position, bitmap);
								}
							}
						});
					}
				}
				catch (Exception e) {
					// submit stores this exception in the discarded Future, so it reaches neither
					// the callback nor an uncaught-exception handler.
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	private void loadDrawableFromServer(final int position, final String thumb, final String path) { 
		SamDebug.println("call loadDrawableFromServer");
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// A null result from an I/O error ends the task without calling back.
					final	Bitmap bitmap = loadImageFromUrl(thumb, path);
					if (bitmap != null) {
						imageCache.put(thumb, new SoftReference<Bitmap>(bitmap));
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.imageLoaded(position, bitmap);
									if (path != null && !path.equals("")) {
										// Saved under path plus the MD5 of the URL, and skipped
										// for a null or empty path.
										FileOperation.saveMyBitmap(path + MD5.getMD5Str(thumb), bitmap);
									}
								}
							}
						});
					}
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private Bitmap loadImageFromUrl(String strURL, String path) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(strURL);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			if (setSampleSize) {
				bitmap = getBitmapResult(BitmapFactory.decodeStream(is));
			}
			else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			is.close();
			return bitmap;
		}
		catch (IOException e) {
			e.printStackTrace();
			SamDebug.println("loadImageFromUrl erro : " + e.toString());
			return null;
		}
	}
	
	/**
	 * Scales bmp down uniformly when either side exceeds the target, keeping the aspect ratio;
	 * smaller images are returned unchanged.
	 */
	private Bitmap getBitmapResult(Bitmap bmp) {
		if (bmp.getWidth() > reqWidth || bmp.getHeight() > reqHeight) {
			float tempScale;
			if ((reqWidth / bmp.getWidth()) > (reqHeight / bmp.getHeight())) {
				tempScale = (float) (reqHeight * 1.0 / bmp.getHeight());
			}
			else {
				tempScale = (float) (reqWidth * 1.0 / bmp.getWidth());
			}
			Matrix matrix = new Matrix();
			// The same factor applies on both axes, e.g. 0.6 turns 1000x500 into 600x300.
			matrix.postScale(tempScale, tempScale);
			Bitmap newbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),  matrix, true);
			// The source is recycled, so callers must use only the returned bitmap.
			bmp.recycle();
			bmp = newbmp;
		}
		return bmp;
	}

	/**
	 * Only one callback is kept; without one, images are still cached but not delivered.
	 */
	public void setImageTaskCallback(ImageTaskCallback callback) {
		this.callback = callback;
	}

	public interface ImageTaskCallback {
		public void imageLoaded(int position, Bitmap bitmap);
	}
}

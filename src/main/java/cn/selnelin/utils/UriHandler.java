/*
 * Turns a media-provider document URI from the picker into a file path by looking up its image ID
 * in MediaStore.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 处理相册返回的Uri(Android 4.4起为文档Uri)
 */
public class UriHandler {

	public static boolean isMediaDocument(Uri uri) {
		// Only URIs from the media documents authority qualify, and getPath expects such a URI.
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * 由媒体文档Uri(如 content://com.android.providers.media.documents/document/image:12)取得图片文件路径
	 */
	public static String getPath(Context context, Uri uri) {
		// The document ID has the form type:id, so split[1] is the row ID, and an ID without a
		// colon throws here.
		String[] split = DocumentsContract.getDocumentId(uri).split(":");
		String path = null;
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA }, "_id=?",
				new String[] { split[1] }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			cursor.close();
		}
		// Null when the cursor is null or no row matches the ID.
		return path;
	}
}

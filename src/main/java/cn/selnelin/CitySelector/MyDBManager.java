package cn.selnelin.CitySelector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 把res/raw中的数据库复制到应用的数据库目录并打开
 */
public class MyDBManager {
	/** 应用的数据库目录 */
	public static String DB_PATH = "";
	private Context context;
	private SQLiteDatabase database = null;

	public MyDBManager(Context context) {
		this.context = context;
		DB_PATH = context.getDatabasePath("x").getParent();
	}

	/** 第一次用时从raw复制过来，之后直接打开 */
	public void OpenDataBase(String dbName, int rawResId) {
		File dbFile = new File(DB_PATH, dbName);
		try {
			if (!dbFile.exists()) {
				dbFile.getParentFile().mkdirs();
				InputStream is = context.getResources().openRawResource(rawResId);
				FileOutputStream fos = new FileOutputStream(dbFile);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
			database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}

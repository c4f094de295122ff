/*
 * Copies a bundled SQLite file from res/raw into the app's database directory on first use and
 * opens it from there on later calls. The constructor must run before OpenDataBase, because it
 * fills the static DB_PATH that the file path is built from.
 */
package cn.selnelin.CitySelector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.selnelin.internet.SamFile;

import java.io.File;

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
		// Asking for the path of a dummy name "x" and taking its parent gives the databases
		// directory itself; each construction overwrites this shared static.
		DB_PATH = context.getDatabasePath("x").getParent();
	}

	/** 第一次用时从raw复制过来，之后直接打开 */
	public void OpenDataBase(String dbName, int rawResId) {
		File dbFile = new File(DB_PATH, dbName);
		// The copy happens only when the file is absent, so a changed raw resource never replaces
		// an already copied database.
		if (!dbFile.exists()) {
			// Creates the databases directory, which may not exist before the app's first
			// database.
			dbFile.getParentFile().mkdirs();
			SamFile.write(dbFile, context.getResources().openRawResource(rawResId));
		}
		database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}

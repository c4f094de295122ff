/*
 * Creates the local ADInfo table through SQLiteOpenHelper, which calls onCreate only when the
 * named database file is first created; each row holds a title, a URL and an auth flag stored as
 * text.
 */
package cn.selnelin.DataBaseHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地资讯库(LifeInfoDB)
 */
public class SamDataBaseHelper extends SQLiteOpenHelper {

	public SamDataBaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 动态资讯：标题、网址、是否需授权("1"为需授权)
		db.execSQL("create table ADInfo(id integer primary key autoincrement, ADTitle text, ADURL text, isAuth text default '0')");
	}

	/**
	 * A higher version number runs no migration here, so an existing ADInfo table keeps its
	 * current columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

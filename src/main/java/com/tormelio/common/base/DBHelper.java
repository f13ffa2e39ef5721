/*
 * SQLite helper for a local database, schema version 1, with one user_info table of saved login
 * records.
 */
package com.tormelio.common.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库:user_info 保存登录用户(isLogin '0' 已登录,'1' 已退出)
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		// Version 1 with no upgrade steps.
		super(context, "hushi.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table user_info(_id integer primary key autoincrement, username text, password text, name text, nick text, token text, tokenTime text, imgUrl text, isLogin text, isSavePass text, address text, qq text, weChat text, email text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs raw SQL with no bind arguments; callers pass the complete statement and own the
	 * returned cursor.
	 */
	public Cursor querySql(String sql) {
		return getWritableDatabase().rawQuery(sql, null);
	}

	public void execSql(String sql) {
		getWritableDatabase().execSQL(sql);
	}
}

/*
 * SQLiteOpenHelper for the tracking database at version 1. It creates one table, named by the
 * caller, with an integer Id column and a text MsgString column.
 */
package com.jallatix.android.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 追踪记录数据库: 表的两列为序号与追踪URL
public class JallaTixSqlite extends SQLiteOpenHelper {
	private final String tableName;

	public JallaTixSqlite(Context context, String dbName, String tableName) {
		// A null cursor factory makes SQLite use its default cursor.
		super(context, dbName, null, 1);
		this.tableName = tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The square brackets quote the table name, so SQLite accepts names with spaces or
		// reserved words.
		db.execSQL("CREATE TABLE [" + tableName + "] (Id INTEGER, MsgString TEXT)");
	}

	/**
	 * The version is fixed at 1 in the constructor, so SQLiteOpenHelper has no upgrade to run and
	 * this stays empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

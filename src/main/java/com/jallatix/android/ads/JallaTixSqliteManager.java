/*
 * Stores track messages in one SQLite table of Id and MsgString rows, opened through
 * JallaTixSqlite with fixed database and table names. Rows are inserted with a caller-chosen Id,
 * read all at once newest first or just the newest, and deleted by Id. Each call gets a readable
 * or writable database from the helper, which is closed only in finalize.
 */
package com.jallatix.android.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallatix.android.ads.msg.JallaTixUtility;
import com.jallatix.android.ads.msg.TrackEntity;

import java.util.concurrent.CopyOnWriteArrayList;

public class JallaTixSqliteManager {
	private JallaTixSqlite sqlite = null;
	private String dbName = "JallatixDb";
	private String tableName = "TrackMsgTable";
	private String msgColumn = "MsgString";
	private String idColumn = "Id";

	public JallaTixSqliteManager(Context aContext) {
		sqlite = new JallaTixSqlite(aContext, dbName, tableName);
		
	}
	
	public JallaTixSqliteManager(JallaTixView aContext){
	}

	/**
	 * Rows come back as TrackEntity objects ordered by Id descending; an empty table gives an
	 * empty list.
	 */
	public CopyOnWriteArrayList GetAllRecord(){
		String sql = String.format("SELECT * from %s order by Id desc",tableName);
        SQLiteDatabase db = sqlite.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        
        CopyOnWriteArrayList list = new CopyOnWriteArrayList();
        while(cursor.moveToNext()){
        	String msg = cursor.getString(cursor.getColumnIndex(msgColumn));
        	int index = cursor.getInt(cursor.getColumnIndex(idColumn));
        	list.add(new TrackEntity(index, msg));
        }
        cursor.close();
		return list;
	}
	
	public void deleteRecord(String id){
		if (id!=null) {
			// The Id is bound as a parameter, so no quoting is needed; a null id does nothing and
			// an unmatched one deletes no rows.
			String sql = "DELETE from " + tableName
			+ " where Id=?";
	        sqlite.getWritableDatabase().execSQL(sql, new Object[] {id});
		}
	}
	
	/**
	 * Runs the given statement as written, with no bound arguments.
	 */
	public void execSQl(String sql){
		sqlite.getWritableDatabase().execSQL(sql);
	}
	@Override
	protected void finalize() throws Throwable {
		sqlite.close();
		super.finalize();
	}

	
	public int getMaxIndex() {
		// Max over an empty table still returns one row, holding NULL, so the else branch only
		// applies if no row comes back.
		String sql = String.format("SELECT Max(Id) from %s", tableName);
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] {});

		int count;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		} else {
			count = 0;
		}
		cursor.close();
		return count;
	}
	
	


	public void insertRecord(int index , String contents) {
		JallaTixUtility.DebugLog("InsertMsg", contents);
		JallaTixUtility.DebugLog("insertM4", contents);

		// Values are given by position, so the table's columns must be in the order Id then
		// MsgString.
		String sql = String.format("INSERT INTO [%s] values(?,?)",
				tableName);
		sqlite.getWritableDatabase().execSQL(sql, new Object[] {index, contents});

	}

	public String[] queryRecord() {
		// "limit 0,1" skips no rows and returns one: the row with the highest Id, returned as {id,
		// message}, or null when the table is empty.
		String sql = String.format("SELECT * from %s order by Id desc limit 0,1",tableName);

		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] {});

		if (cursor.moveToFirst()) {
			String contents = cursor.getString(cursor
					.getColumnIndex(msgColumn));
			int Pkid = cursor.getInt(cursor
					.getColumnIndex(idColumn));
			cursor.close();
			return new String[] {String.valueOf(Pkid),contents};
		} else {
			cursor.close();
			return null;

		}
	}

}

/*
 * Static synchronized wrappers over SQLiteDatabase insert, delete, update and query share one
 * class lock, so calls from different threads run one at a time. Insert and delete close the
 * passed database afterwards, while update and both queries leave it open.
 */
package com.jalvilio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库操作类
 * 
 */
public class DBUtil {
	public static synchronized void insertTable(SQLiteDatabase sld,
			String tablename, ContentValues cv, Context context) {
		// sld is closed on the next line, so the caller must reopen it before using it again.
		sld.insert(tablename, null, cv);
		sld.close();
	}

	public static synchronized void deleteTable(SQLiteDatabase sld,
			String tablename, String whereClause) {
		sld.delete(tablename, whereClause, null);
		sld.close();
	}

	public static synchronized void updateTable(SQLiteDatabase sld,
			String tablename, ContentValues cv, String whereClause) {
		sld.update(tablename, cv, whereClause, null);
	}

	public static synchronized Cursor selectData(SQLiteDatabase sld,
			String tablename, String[] colume) {
		Cursor cursor;
		if (colume == null) {
			// A null column array also selects every column. The caller owns the returned cursor
			// and must close it while sld is still open.
			cursor = sld.query(tablename, null, null, null, null, null, null);
		} else {
			cursor = sld.query(tablename, colume, null, null, null, null, null);
		}
		return cursor;

	}

	public static synchronized Cursor selectData(SQLiteDatabase sld,
			String tablename, String[] colume, String selection) {
		Cursor cursor;
		if (colume == null) {
			// selection is used as a raw WHERE clause with no bound arguments.
			cursor = sld.query(tablename, null, selection, null, null, null,
					null);
		} else {
			cursor = sld.query(tablename, colume, selection, null, null, null,
					null);
		}
		return cursor;

	}
}

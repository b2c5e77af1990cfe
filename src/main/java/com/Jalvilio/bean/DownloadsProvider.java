/*
 * Serves the execute, success and lesson tables of DBHelper's database through the content Uris in
 * Downloads. Every operation resolves the Uri to a table with the UriMatcher, opens the database
 * through database(), runs the SQL call, and notifies observers of that Uri when rows changed.
 * query registers its cursor on the same Uri, so open lists refresh as download progress is
 * written.
 */
package com.Jalvilio.bean;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.Jalvilio.database.DBHelper;

/**
 * Downloads 约定背后的 ContentProvider: 表 execute, success 和 lesson。
 * 查询结果随表的变化通知刷新 (下载进度)。
 */
public class DownloadsProvider extends ContentProvider {

	private static final int EXECUTE = 1;
	private static final int SUCCESS = 2;
	private static final int LESSON = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(Downloads.AUTHORITY, DBHelper.EXECUTE_TABLE, EXECUTE);
		MATCHER.addURI(Downloads.AUTHORITY, DBHelper.SUCCESS_TABLE, SUCCESS);
		MATCHER.addURI(Downloads.AUTHORITY, "lesson", LESSON);
	}

	private DBHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DBHelper(getContext());
		return true;
	}

	/** 数据目录被清空 (AllCourseActivity.refresh) 后重新打开新建的数据库 */
	private SQLiteDatabase database() {
		// SQLiteOpenHelper keeps its open handle, which would still point at the deleted file;
		// closing it makes the next call create and open a fresh database.
		if (!getContext().getDatabasePath(DBHelper.DATABASE_NAME).exists()) {
			helper.close();
		}
		return helper.getWritableDatabase();
	}

	private String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case EXECUTE:
			return DBHelper.EXECUTE_TABLE;
		case SUCCESS:
			return DBHelper.SUCCESS_TABLE;
		case LESSON:
			return "lesson";
		default:
			// Every public method calls table first, so an unknown Uri fails before any database
			// work.
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		SQLiteDatabase db = database();
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to this Uri, so notifyChange from insert, update or delete on the same
		// Uri marks it as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// For example, the lesson Uri gives "vnd.android.cursor.dir/vnd.jalvilio.lesson".
		return "vnd.android.cursor.dir/vnd.jalvilio." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = database();
		// CONFLICT_REPLACE makes an insert with an existing _id replace that row instead of
		// failing. A result of -1 means the insert failed, so null is returned and no observer is
		// notified.
		long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		SQLiteDatabase db = database();
		int count = db.delete(table, selection, selectionArgs);
		// Observers are notified only when rows actually changed, which avoids needless requeries.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		SQLiteDatabase db = database();
		int count = db.update(table, values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}

/*
 * Opens one of several SQLite files that share one schema: the constructors take the file name
 * from Constants, and onCreate creates all four tables in every file, so any instance can reach
 * any table. onUpgrade drops and recreates every table, so stored data is lost whenever
 * Constants.DB_VERSION goes up.
 */
package com.jalvilio.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库。每个库文件都建全部的表：
 * paipai.db（userinfo 登录账号，liXianShiPin 离线视频），everyday_coins.db（每日积分），
 * paipai2.db（下载队列 liXianShiPin），paipai3.db（filedownlog 断点续传记录）。
 */
public class MoreCoinDBHelper extends SQLiteOpenHelper {

	public MoreCoinDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 下载队列库 paipai2.db
	 */
	public MoreCoinDBHelper(Context context, CursorFactory factory) {
		this(context, Constants.DB_NAME2, factory, Constants.DB_VERSION);
	}

	/**
	 * 断点续传记录库 paipai3.db
	 */
	public MoreCoinDBHelper(Context context) {
		this(context, Constants.DB_NAME3, null, Constants.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 按列号读取的表，列的顺序不能改：userinfo 1 user_id、2 psw；
		// liXianShiPin 1 album_url、2 name、3 jishu、6 zhuangtai、7 play_url
		db.execSQL("CREATE TABLE IF NOT EXISTS userinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, psw TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS everyday_coins (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT, date TEXT)");
		// Column numbers count from 0 at _id, which is why album_url is column 1 and zhuangtai is
		// column 6.
		db.execSQL("CREATE TABLE IF NOT EXISTS liXianShiPin (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_url TEXT, name TEXT, jishu TEXT, "
				+ "jindu TEXT, daxiao TEXT, zhuangtai TEXT, play_url TEXT, downLoadPath TEXT, position TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (_id INTEGER PRIMARY KEY AUTOINCREMENT, downpath TEXT, threadid INTEGER, downlength INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS userinfo");
		db.execSQL("DROP TABLE IF EXISTS everyday_coins");
		db.execSQL("DROP TABLE IF EXISTS liXianShiPin");
		db.execSQL("DROP TABLE IF EXISTS filedownlog");
		// After the drops the tables are recreated empty with the current columns.
		onCreate(db);
	}
}

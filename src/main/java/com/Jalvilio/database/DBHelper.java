/*
 * Creates and rebuilds the app's SQLite schema through Android's SQLiteOpenHelper. onCreate runs
 * on the first open of the database file. It builds the course, lesson, demo, record and chat
 * tables, seeds one chat row, then adds the success and execute download tables and a view over
 * both. When the stored version is below DATABASE_VERSION, onUpgrade drops everything and calls
 * onCreate again, so each upgrade ends with a fresh, empty schema.
 */
package com.Jalvilio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 */
public class DBHelper extends SQLiteOpenHelper{

    //数据库名
    public static final String DATABASE_NAME = "qiyi.db";
    
    //当前数据库版本
    public static final int DATABASE_VERSION = 2;

    public static final String SUCCESS_TABLE = "success";
    public static final String EXECUTE_TABLE = "execute";
    /**
     * This names a view, not a table, so rows are written to success or execute and read back
     * through it.
     */
    private static final String DOWNLOAD_TABLE = "downloads";

    /**
     * UNION (not UNION ALL) removes duplicates, so a row that is identical in both tables appears
     * once. SELECT * in both halves works only while the two tables keep the same columns in the
     * same order.
     */
    private static final String CREATE_DOWNLOAD_TALBE = "CREATE VIEW "+DOWNLOAD_TABLE+" AS SELECT * FROM success" +
            " UNION SELECT * FROM execute;";

    /**
     * The five %s slots, in order, are: target table, status value, downloaded_size value, source
     * table, _id. For example, format(SQL_INSERT_STATEMENT, "success", "5", "100", "execute", "7")
     * copies row 7 from execute into success with status 5 and downloaded_size 100. The arguments
     * are pasted into the SQL as text, so each must be a valid SQL fragment. downloaded_date is
     * left out, so the copy gets a new default timestamp.
     */
    public static final String SQL_INSERT_STATEMENT = "INSERT INTO %s " +
            "(_id,download_url,lession_name,lession_type,filename,status,total_size,downloaded_size,sort_order,course_id) " +
            "SELECT _id,download_url,lession_name,lession_type,filename,%s,total_size,%s,sort_order,course_id FROM %s WHERE _id=%s;";

    private static final String CREATE_SUCCESS_TABLE = "CREATE TABLE " +
            SUCCESS_TABLE + " (" +
            "_id INTEGER PRIMARY KEY," +
            "download_url TEXT," +
            "lession_name TEXT," +
            "lession_type INTEGER," +
            "filename TEXT," +
            "status INTEGER," +
            "total_size INTEGER," +
            "downloaded_size INTEGER," +
            "sort_order INTEGER," +
            "course_id INTEGER," +
            "downloaded_date INTEGER default current_timestamp);";

    /**
     * Its column list must stay identical to CREATE_SUCCESS_TABLE for the view and for
     * SQL_INSERT_STATEMENT, which copies rows in either direction.
     */
    private static final String CREATE_EXECUTE_TABLE = "CREATE TABLE " +
            EXECUTE_TABLE + " (" +
            "_id INTEGER PRIMARY KEY," +
            "download_url TEXT," +
            "lession_name TEXT," +
            "lession_type INTEGER," +
            "filename TEXT," +
            "status INTEGER," +
            "total_size INTEGER," +
            "downloaded_size INTEGER," +
            "sort_order INTEGER," +
            "course_id INTEGER," +
            "downloaded_date INTEGER default current_timestamp);";

    public DBHelper(Context context) { 
        // Passing DATABASE_VERSION is what decides, on open, whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
    }

    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	String sql="";
    	
//      课程表
      sql = "CREATE TABLE course (  "+
 		 " id  INTEGER PRIMARY KEY "+
 		 ","+
 		 "  _id  INTEGER "+
		 ","+
 		 " info  text "+
 		 ","+
 		 "leaf   INTEGER  "+
 		 ","+
 		 "name text "+
 		 ","+
 		 " parentid  INTEGER"+
 		 ","+
 		 "path text "+
 		 ","+
 		 "sort_order  INTEGER "+
 		 ","+
 		 "teacherid   text"+
 		 ","+
 		 "weibo   text"+
 		 ") "; 

      // course has its own integer primary key id, and _id is a separate plain column. Other code
      // queries by _id.
      db.execSQL(sql);
   	
      //  课程明细表
      sql = "CREATE TABLE lesson (_id  INTEGER PRIMARY KEY "+
	      ","+
			 "course_id INTEGER "+
			 ","+
			 "lessonid INTEGER "+
			 ","+
			 "downloadcount INTEGER "+
			 ","+
			 "name text "+
			 ","+
			 "photo text "+
			 ","+
			 "sort_order INTEGER "+
			 ","+
			 "'status' INTEGER "+
			 ","+
			 "favor INTEGER "+
			 ","+
			 "type text "+
			 ","+
			 "url text,"+
			 "encstat INTEGER default 1"+
			 ")  "; 

     // Here _id is the primary key, unlike in course. The status column name is quoted.
     db.execSQL(sql);
     
     
     // demo课程表
     sql = "CREATE TABLE demo (  "+
	 		 " id  INTEGER PRIMARY KEY "+
	 		 ","+
	 		 " _id  INTEGER "+
			 " , "+
	 		 "info  text "+
	 		 ","+
	 		 "leaf   INTEGER  "+
	 		 ","+
	 		 "name text "+
	 		 ","+
	 		 " parentid  INTEGER"+
	 		 ","+
	 		 "path text "+
	 		 ","+
	 		 "sort_order  INTEGER "+
	 		 ","+
	 		 "teacherid   text"+
	 		 ","+
	 		 "weibo   text"+
	 		 ") "; 

     // demo has the same columns as course, so CourseManager maps rows from either table the same
     // way.
     db.execSQL(sql);
     
     // 听课记录表
     sql = "CREATE TABLE record (" +
	     "_id   INTEGER PRIMARY KEY,"+
		 "name text,"+
		 "lesson_id INTEGER,"+
		 "total INTEGER,"+
		 "time INTEGER,"+
		 "date INTEGER "+
		 ")"; 
    db.execSQL(sql);
    
    // 聊天表
    sql = "CREATE TABLE chat (" +
    "_id   INTEGER PRIMARY KEY,"+
	 "name text,"+
	 "content text,"+
	 "photo text,"+
	 "type INTEGER,"+
	 "date INTEGER "+
	 ")"; 
    db.execSQL(sql);
    
    // Seeds one chat row with _id 1 and type 0. Because its type is 0, Upgrade.CHAT_MY_MAX_ID
    // (type=1) does not count it. onUpgrade re-runs onCreate, so this row comes back after every
    // upgrade.
    sql="INSERT INTO chat VALUES(1,'老师',"
    	+ "'你好，我是你的答疑老师。如果你有什么问题，我将在方便的时候回答你','',0," +
    		"1333333333333) ";
    db.execSQL(sql);

    
    db.execSQL(CREATE_SUCCESS_TABLE);
    db.execSQL(CREATE_EXECUTE_TABLE);

    // The view must be created after both tables it selects from.
    db.execSQL(CREATE_DOWNLOAD_TALBE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The same drops run whatever oldVersion and newVersion are, so every upgrade path resets
    	// the schema.
    	String sql =" DROP TABLE IF EXISTS course ";
    	db.execSQL(sql);
    	sql =" DROP TABLE IF EXISTS lesson ";
    	db.execSQL(sql);
    	sql =" DROP TABLE IF EXISTS record ";
    	db.execSQL(sql);
    	sql =" DROP TABLE IF EXISTS demo ";
    	db.execSQL(sql);
    	sql =" DROP TABLE IF EXISTS chat ";
    	db.execSQL(sql);
    	// The view is dropped before the tables it selects from. Course, lesson, demo, record, chat
    	// and download data are discarded here, not migrated.
    	db.execSQL("DROP VIEW IF EXISTS downloads");
    	db.execSQL("DROP TABLE IF EXISTS success");
    	db.execSQL("DROP TABLE IF EXISTS execute");
        // Recreates every table, the seed chat row and the view on the now-empty database.
        onCreate(db);
    }
    
}

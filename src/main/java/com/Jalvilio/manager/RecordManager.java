/*
 * Reads and clears the listening records in the record table, opening and closing a database for
 * each call.
 */
package com.Jalvilio.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Jalvilio.bean.Record;
import com.Jalvilio.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 听课记录 (表 record)
 */
public class RecordManager {

    private DBHelper helper;

    public RecordManager(Context context){
        helper = new DBHelper(context);
    }

    /**
     * Maps one cursor row by column name; date is read as a long and the other numbers as ints.
     */
    private Record rowMapper(Cursor cursor){
        Record r = new Record();
        r.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
        r.setName(cursor.getString(cursor.getColumnIndex("name")));
        r.setLesson_id(cursor.getInt(cursor.getColumnIndex("lesson_id")));
        r.setTotal(cursor.getInt(cursor.getColumnIndex("total")));
        r.setTime(cursor.getInt(cursor.getColumnIndex("time")));
        r.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        return r;
    }

    /**
     * 全部听课记录, 最近的在前
     */
    public List<Record> list(){
        // Newest first by date; an empty table gives an empty list.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM record order by date desc", null);
        List<Record> records = new ArrayList<Record>();
        while (cursor.moveToNext()) {
            records.add(rowMapper(cursor));
        }

        cursor.close();
        db.close();
        return records;
    }

    public void deleteAll(){
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every record in one statement; no other table is touched.
        db.execSQL("delete from record");
        db.close();
    }
}

/*
 * Reads lesson rows into Lesson objects for the course, demo and downloaded-lesson lists and
 * writes lesson status. Download starts, pauses and removals are handed to the shared
 * DownloadManager. Every method opens its own database through DBHelper and closes it before
 * returning. The downloaded-lesson queries join the success table, which DownloadManager.finish
 * fills when a file is complete.
 */
package com.Jalvilio.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * 课时 (表 lesson) 的查询和状态; 已下载课时的文件信息在表 success。
 * 下载的开始/取消交给 DownloadManager。
 */
public class LessonManager {

    /** "最新下载" 显示的课时数 */
    private static final int MY_NEW_COUNT = 10;

    private Context context;
    private DBHelper helper;

    public LessonManager(Context context){
        this.context = context;
        helper = new DBHelper(context);
    }

    /**
     * Maps the current cursor row by column name, so any query passed to query must return every
     * lesson column; the joins select l.* to meet this.
     */
    private Lesson rowMapper(Cursor cursor){
        Lesson l = new Lesson();
        l.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
        l.setCourse_id(cursor.getInt(cursor.getColumnIndex("course_id")));
        l.setName(cursor.getString(cursor.getColumnIndex("name")));
        l.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
        l.setSort_order(cursor.getInt(cursor.getColumnIndex("sort_order")));
        l.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        l.setType(cursor.getInt(cursor.getColumnIndex("type")));
        l.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        l.setEncstat(cursor.getInt(cursor.getColumnIndex("encstat")));
        return l;
    }

    /**
     * Returns an empty list, never null, when no row matches; the cursor and the database are
     * closed before returning.
     */
    private List<Lesson> query(String sql, String[] args){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        List<Lesson> lessons = new ArrayList<Lesson>();
        while (cursor.moveToNext()) {
            lessons.add(rowMapper(cursor));
        }
        cursor.close();
        db.close();
        return lessons;
    }

    /**
     * 全部课程树中的免费课时 (demoxml 同步, course_id 为 -1)
     */
    public List<Lesson> listDemo(){
        // Demo lessons are stored with course_id -1 and type 2, and are returned in _id order.
        return query("SELECT * FROM lesson where course_id = -1 and type = 2 order by _id", null);
    }

    /**
     * 用 demoxml 的结果更新免费课时
     */
    public void updateDemoTable(Document doc){
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            Utils.updateDemoTable(doc, db);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 课程下的课时
     */
    public List<Lesson> findByCid(Integer cid){
        // Course lessons are type 1, ordered by their position within the course.
        return query("SELECT * FROM lesson where course_id = ? and type = 1 order by sort_order",
                new String[]{cid+""});
    }

    /**
     * 免费课程下的课时
     */
    public List<Lesson> findByDemoCid(Integer cid){
        // Same as findByCid, but for type 2 demo lessons.
        return query("SELECT * FROM lesson where course_id = ? and type = 2 order by sort_order",
                new String[]{cid+""});
    }

    /**
     * 课程下已下载的课时 (我的课程)
     */
    public List<Lesson> findMyLessonByCid(Integer cid){
        // Returns only lessons whose status reached STATUS_SUCCESSFUL, which
        // DownloadManager.finish writes when a file is complete.
        return query("SELECT * FROM lesson where course_id = ? and type = 1 and status = ? order by sort_order",
                new String[]{cid+"", EastStudy.STATUS_SUCCESSFUL+""});
    }

    /**
     * 最新下载完成的课时, 新的在前
     */
    public List<Lesson> listMyNew(){
        // The inner join drops lessons without a success row. rowid desc breaks ties between equal
        // downloaded_date values, so the row inserted later comes first. The limit is bound as
        // text.
        return query("SELECT l.* FROM lesson l join success s on s._id = l._id " +
                "order by s.downloaded_date desc, s.rowid desc limit ?", new String[]{MY_NEW_COUNT+""});
    }

    /**
     * 全部已下载的课时
     */
    public List<Lesson> listSuccess(){
        // Same join and order as listMyNew, without the limit.
        return query("SELECT l.* FROM lesson l join success s on s._id = l._id " +
                "order by s.downloaded_date desc, s.rowid desc", null);
    }

    /**
     * 未下载的课程课时
     */
    public List<Lesson> listUnDownload(){
        // Not downloaded means type 1 with status STATUS_FAILED, the value DownloadManager.remove
        // writes back. Results are ordered by course, then by position.
        return query("SELECT * FROM lesson where type = 1 and status = ? order by course_id, sort_order",
                new String[]{EastStudy.STATUS_FAILED+""});
    }

    /**
     * 未下载的课程课时数
     */
    public int unDownload(){
        // Uses the same filter as listUnDownload; returns 0 if the query yields no row.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM lesson where type = 1 and status = ?",
                new String[]{EastStudy.STATUS_FAILED+""});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    public Lesson get(int id){
        List<Lesson> list = query("SELECT * FROM lesson where _id = ?", new String[]{id+""});
        // Returns null when no lesson has this id.
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 已下载课时的文件路径, 没有时为 null
     */
    public String getFilePathName(int id){
        SQLiteDatabase db = helper.getReadableDatabase();
        // Looks only in success, so a lesson still in execute yields null.
        Cursor cursor = db.rawQuery("SELECT filename FROM success where _id = ?", new String[]{id+""});
        String filename = null;
        if (cursor.moveToFirst()) {
            filename = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return filename;
    }

    /**
     * 已下载课时的文件大小, 未知时为 0
     */
    public int getFileSize(int id){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT total_size FROM success where _id = ?", new String[]{id+""});
        int size = 0;
        if (cursor.moveToFirst()) {
            size = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return size;
    }

    /**
     * 删除课时的下载记录 (文件由调用者删除), 课时恢复为未下载
     */
    public void delete(int id){
        // DownloadManager.remove stops any task, deletes the execute row and its partial file, and
        // sets the lesson back to STATUS_FAILED. Only then is the success row dropped, which
        // leaves a completed file on disk.
        DownloadManager.getInstance(context, EastStudy.maxThreadCount).remove(id);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(DBHelper.SUCCESS_TABLE, "_id = ?", new String[]{id+""});
        db.close();
        context.getContentResolver().notifyChange(Downloads.Success.CONTENT_URI, null);
    }

    /**
     * 课时状态; 已下载完成的课时不改 (下载可能在调用者写入"下载中"之前就已完成)
     */
    public void updateStatus(Lesson l){
        SQLiteDatabase db = helper.getWritableDatabase();
        // The subquery skips lessons already in success. If lesson 42 finished and was moved
        // before this call, writing a running status here changes nothing.
        db.execSQL("UPDATE lesson SET status = ? where _id = ? and _id not in (SELECT _id FROM success)",
                new Object[]{l.getStatus(), l.get_id()});
        db.close();
    }

    public void updateEenStatus(Lesson l){
        SQLiteDatabase db = helper.getWritableDatabase();
        // Unlike updateStatus, this writes encstat even for downloaded lessons.
        db.execSQL("UPDATE lesson SET encstat = ? where _id = ?", new Object[]{l.getEncstat(), l.get_id()});
        db.close();
    }

    /**
     * 暂停所有正在进行和等待的下载
     */
    public void cancelDownload(){
        // Pauses downloads and keeps the rows and partial files for resuming.
        DownloadManager.getInstance(context, EastStudy.maxThreadCount).cancelAll();
    }

    /**
     * 停止并丢弃一个课时的下载, 课时恢复为未下载
     */
    public void cancelDownload(long id){
        // Unlike the no-argument form, this also deletes the partial file and the execute row.
        DownloadManager.getInstance(context, EastStudy.maxThreadCount).remove(id);
    }
}

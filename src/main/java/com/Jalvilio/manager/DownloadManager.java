/*
 * Runs lesson downloads on a fixed pool of daemon threads and keeps the execute, success and
 * lesson tables in step with them. execute inserts or revives a row, marks the lesson pending and
 * submits a Task. The Task reads its row under the manager's lock and streams the file over HTTP,
 * resuming with a Range header when part of the file exists. It saves progress at most every
 * PROGRESS_INTERVAL, then calls finish or fail. The tasks map and the database writes are guarded
 * by the instance monitor, and each Task's volatile stopped flag lets cancel and remove halt a
 * transfer and make finish and fail ignore it.
 */
package com.Jalvilio.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * 课件下载管理: 下载中的课件在表 execute, 同时最多 maxThreads 个下载到 EastStudy.DOWNLOAD_PATH,
 * 进度写入 downloaded_size; 下载完成的行移到表 success (状态 4), 课时状态改为 4。
 * 课时 (lesson) 的状态跟随下载状态 (EastStudy.STATUS_*)。
 */
public class DownloadManager {

    /**
     * Shared instance, rebuilt only when a different application context is passed. maxThreads
     * only matters when a new instance is built; later calls with another value reuse the existing
     * pool.
     */
    private static DownloadManager instance;

    /** 进度写入数据库的最短间隔 (毫秒) */
    private static final long PROGRESS_INTERVAL = 500;

    private final Context context;
    private final ContentResolver resolver;
    private final DBHelper helper;
    private final ExecutorService executor;
    /** 等待或正在进行的下载, 按课时 _id */
    private final Map<Long, Task> tasks = new HashMap<Long, Task>();

    private DownloadManager(Context context, int maxThreads) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.helper = new DBHelper(context);
        this.executor = Executors.newFixedThreadPool(maxThreads, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "download");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static synchronized DownloadManager getInstance(Context context, int maxThreads) {
        // Keyed on the application context, so every caller shares one instance and no activity
        // context is held.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DownloadManager(app, maxThreads);
        }
        return instance;
    }

    /**
     * 新下载一个课时, lesson 的 url 为实际下载地址
     */
    public synchronized void execute(Lesson l) {
        // A lesson that is already pending or running is ignored, so repeated calls never start a
        // second Task for the same id.
        long id = l.get_id();
        if (tasks.containsKey(id)) {
            return;
        }
        String url = l.getUrl();
        // The saved file is named by lesson id plus a suffix taken from the URL. For
        // .../lesson3.flv, dot is 7 and 11 - 7 = 4, so lesson 42 is saved as DOWNLOAD_PATH/42.flv.
        // A name with no dot, a leading dot, or an extension longer than four characters falls
        // back to .mp4.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String suffix = dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : ".mp4";

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("download_url", url);
        values.put("lession_name", l.getName());
        values.put("lession_type", l.getType());
        values.put("filename", EastStudy.DOWNLOAD_PATH + File.separator + id + suffix);
        values.put("status", EastStudy.STATUS_PENDING);
        values.put("total_size", 0);
        values.put("downloaded_size", 0);
        values.put("sort_order", l.getSort_order());
        values.put("course_id", l.getCourse_id());
        SQLiteDatabase db = helper.getWritableDatabase();
        // REPLACE resets any existing row for this id, including downloaded_size to 0. Task.run
        // then starts over and truncates the old file instead of resuming it.
        db.insertWithOnConflict(DBHelper.EXECUTE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        setLessonStatus(id, EastStudy.STATUS_PENDING);
        resolver.notifyChange(Downloads.Execute.CONTENT_URI, null);
        start(id);
    }

    /**
     * 继续一个暂停或失败的下载
     */
    public synchronized void execute(long id) {
        // Keeps the row and its downloaded_size, so Task.run can resume from the partial file.
        if (tasks.containsKey(id)) {
            return;
        }
        setStatus(id, EastStudy.STATUS_PENDING);
        start(id);
    }

    /**
     * 取消并删除一个下载 (行和未完成的文件), 课时恢复为未下载
     */
    public synchronized void remove(long id) {
        // Stopping first removes the task from the map and sets its stopped flag, so the worker
        // can no longer finish or fail over the state written below.
        stop(id);
        String[] args = { String.valueOf(id) };
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT filename FROM execute WHERE _id = ?", args);
        if (c.moveToFirst() && c.getString(0) != null) {
            new File(c.getString(0)).delete();
        }
        c.close();
        db.delete(DBHelper.EXECUTE_TABLE, "_id = ?", args);
        db.close();
        // STATUS_FAILED is the status LessonManager lists as not downloaded, so this puts the
        // lesson back on that list.
        setLessonStatus(id, EastStudy.STATUS_FAILED);
        resolver.notifyChange(Downloads.Execute.CONTENT_URI, null);
    }

    /**
     * 暂停一个下载
     */
    public synchronized void cancel(long id) {
        // The row, the partial file and downloaded_size all stay, so execute(long) can resume
        // later.
        stop(id);
        setStatus(id, EastStudy.STATUS_PAUSED);
    }

    /**
     * 暂停所有等待和正在进行的下载
     */
    public synchronized void cancelAll() {
        // Iterates over a copy because cancel removes entries from tasks; looping over the live
        // key set would throw ConcurrentModificationException.
        for (Long id : new ArrayList<Long>(tasks.keySet())) {
            cancel(id);
        }
    }

    /**
     * Callers hold the monitor, so the task is in the map and its future is assigned before stop
     * can look at it.
     */
    private void start(long id) {
        Task task = new Task(id);
        tasks.put(id, task);
        task.future = executor.submit(task);
    }

    private void stop(long id) {
        Task task = tasks.remove(id);
        if (task != null) {
            task.stopped = true;
            // cancel(false) only drops a task that is still queued; a running transfer notices
            // stopped after its next read.
            task.future.cancel(false);
        }
    }

    /**
     * Writes the status to both the execute row and the lesson, then notifies observers of the
     * execute list.
     */
    private void setStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update(DBHelper.EXECUTE_TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
        db.close();
        setLessonStatus(id, status);
        resolver.notifyChange(Downloads.Execute.CONTENT_URI, null);
    }

    private void setLessonStatus(long id, int status) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("UPDATE lesson SET status = ? WHERE _id = ?", new Object[] { status, id });
        db.close();
        resolver.notifyChange(Downloads.Lesson.LESSON_URI, null);
    }

    /**
     * Synchronized because workers call it from their own threads while the manager's other
     * methods write the same tables.
     */
    private synchronized void setSizes(long id, long total, long done) {
        ContentValues values = new ContentValues();
        values.put("total_size", total);
        values.put("downloaded_size", done);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update(DBHelper.EXECUTE_TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
        db.close();
        resolver.notifyChange(Downloads.Execute.CONTENT_URI, null);
    }

    /** 下载完成: 行移到 success, 课时状态 4, 文件待还原 (encstat 1) */
    private synchronized void finish(Task task, long total) {
        // A task that was paused or removed must not move its row to success.
        if (task.stopped) {
            return;
        }
        tasks.remove(task.id);
        String id = String.valueOf(task.id);
        ContentValues size = new ContentValues();
        size.put("total_size", total);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // 行已被删除 (例如清空了数据) 时没有可移动的
            if (db.update(DBHelper.EXECUTE_TABLE, size, "_id = ?", new String[] { id }) == 0) {
                return;
            }
            // Clears any earlier success row with this id so the copy below does not collide with
            // it.
            db.delete(DBHelper.SUCCESS_TABLE, "_id = ?", new String[] { id });
            // Copies the execute row into success through DBHelper.SQL_INSERT_STATEMENT, filled
            // with the target table, the success status, the final size, the source table and the
            // id.
            db.execSQL(String.format(DBHelper.SQL_INSERT_STATEMENT, DBHelper.SUCCESS_TABLE,
                    EastStudy.STATUS_SUCCESSFUL, total, DBHelper.EXECUTE_TABLE, task.id));
            db.delete(DBHelper.EXECUTE_TABLE, "_id = ?", new String[] { id });
            // Done in the same transaction as the move, so the lesson never shows success without
            // its success row, or the reverse.
            db.execSQL("UPDATE lesson SET status = ?, encstat = 1 WHERE _id = ?",
                    new Object[] { EastStudy.STATUS_SUCCESSFUL, task.id });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        resolver.notifyChange(Downloads.Execute.CONTENT_URI, null);
        resolver.notifyChange(Downloads.Success.CONTENT_URI, null);
        resolver.notifyChange(Downloads.Lesson.LESSON_URI, null);
    }

    /**
     * Skips paused or removed tasks, whose status was already set by cancel or remove.
     */
    private synchronized void fail(Task task) {
        if (task.stopped) {
            return;
        }
        tasks.remove(task.id);
        setStatus(task.id, EastStudy.STATUS_FAILED);
    }

    /**
     * One Task per start call. stopped is volatile because it is set under the lock while the
     * worker reads it in the copy loop without the lock.
     */
    private class Task implements Runnable {
        final long id;
        volatile boolean stopped;
        Future<?> future;

        Task(long id) {
            this.id = id;
        }

        public void run() {
            String url;
            File file;
            long resumeFrom;
            // Reading the row and marking it running under the lock orders this step against
            // cancel and remove. They either come first and are seen here through stopped, or come
            // after and overwrite RUNNING.
            synchronized (DownloadManager.this) {
                if (stopped) {
                    return;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                Cursor c = db.rawQuery("SELECT download_url, filename, downloaded_size FROM execute WHERE _id = ?",
                        new String[] { String.valueOf(id) });
                boolean found = c.moveToFirst();
                url = found ? c.getString(0) : null;
                file = found ? new File(c.getString(1)) : null;
                // Resumes from the real file length, not the stored size, which can lag by up to
                // PROGRESS_INTERVAL of data. A stored 300000 with a 350000-byte file sends Range
                // bytes=350000-. A stored size of 0 or a missing file restarts from 0.
                resumeFrom = found && c.getLong(2) > 0 && file.exists() ? file.length() : 0;
                c.close();
                db.close();
                if (!found) {
                    // The row was deleted before the worker ran, so there is nothing to download.
                    tasks.remove(id);
                    return;
                }
                setStatus(id, EastStudy.STATUS_RUNNING);
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            long done = 0;
            long total = 0;
            try {
                file.getParentFile().mkdirs();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
                conn.setReadTimeout(30000);
                if (resumeFrom > 0) {
                    conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                int code = conn.getResponseCode();
                // 206 means the server honoured the range, so counting continues from resumeFrom.
                // 200 sends the whole body: done stays 0 and the file is overwritten below. Any
                // other code goes to fail.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    done = resumeFrom;
                } else if (code != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + code + " " + url);
                }
                long length = conn.getContentLength();
                // Content-Length covers only this response: resuming at 350000 with a length of
                // 650000 gives a total of 1000000. An unknown length (-1) stores 0.
                total = length > 0 ? done + length : 0;
                setSizes(id, total, done);
                in = conn.getInputStream();
                // Appends only when the server resumed; otherwise the old partial file is
                // truncated.
                out = new FileOutputStream(file, done > 0);
                byte[] buf = new byte[8192];
                long last = System.currentTimeMillis();
                int n;
                while ((n = in.read(buf)) != -1) {
                    // The chunk read when stopped is set is not written, so done always equals the
                    // bytes on disk.
                    if (stopped) {
                        break;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // Limits database writes to one per PROGRESS_INTERVAL, however fast chunks
                    // arrive.
                    if (System.currentTimeMillis() - last >= PROGRESS_INTERVAL) {
                        last = System.currentTimeMillis();
                        setSizes(id, total, done);
                    }
                }
                out.close();
                out = null;
                // Saves the last size for a later resume; if remove already deleted the row, the
                // update matches nothing.
                if (stopped) {
                    setSizes(id, total, done);
                } else {
                    // With no known length, the bytes actually received become the final size.
                    finish(this, total > 0 ? total : done);
                }
            } catch (Exception e) {
                // HTTP status errors, timeouts and I/O failures all land here; fail ignores them
                // if the task was stopped in the meantime.
                Utils.log("download " + id + " failed: " + e);
                fail(this);
            } finally {
                // out is set to null after a normal close, so only streams left open by an
                // exception are closed here.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}

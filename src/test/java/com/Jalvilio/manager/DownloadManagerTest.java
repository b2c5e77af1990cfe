package com.Jalvilio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.ui.download.OnDeleteListener;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import testing.ServerTest;

/** The download rules the download, play and delete jobs rest on. */
public class DownloadManagerTest extends ServerTest {

    @Test
    public void finishedDownloadMovesToSuccessAndDeletingItMakesTheLessonDownloadableAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO lesson (_id, course_id, name, type, status) VALUES (101, 2, '函数的概念', 1, 0)");
        db.close();
        LessonManager lessons = new LessonManager(app);
        Lesson l = lessons.get(101);
        l.setUrl(StubServer.MEDIA_HOST + "lesson.png");

        DownloadManager.getInstance(app, EastStudy.maxThreadCount).execute(l);
        waitFor(() -> lessons.get(101).getStatus() == EastStudy.STATUS_SUCCESSFUL);

        // the finished row left execute for success; the file is whole and playable
        assertEquals(0, count(Downloads.Execute.CONTENT_URI));
        assertEquals(1, count(Downloads.Success.CONTENT_URI));
        File file = new File(lessons.getFilePathName(101));
        assertEquals(StubServer.media.get("lesson.png").length, file.length());
        assertEquals(file.length(), lessons.getFileSize(101));
        assertEquals(1, lessons.get(101).getEncstat());
        assertEquals(0, lessons.unDownload());

        // the delete of the my-course and download lists: rows, download and file go, the lesson can be downloaded again
        OnDeleteListener delete = new OnDeleteListener();
        delete.setParam(101, file.getPath(), app);
        delete.onClick(new DialogInterface() {
            public void cancel() {}
            public void dismiss() {}
        }, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(Downloads.Success.CONTENT_URI));
        assertNull(lessons.getFilePathName(101));
        assertFalse(file.exists());
        assertEquals(0, lessons.get(101).getStatus());
        assertEquals(1, lessons.unDownload());
    }

    private static int count(android.net.Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, Downloads.DOWNLOAD_MANAGER_COLUMNS, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}

/*
 * Seeds two downloaded lessons and a listening record, then empties the downloads two ways: home's
 * clear button with its confirmation, and the exit dialog when the saveDownload preference is
 * false. Both must drop every downloads row, return each lesson to status 0 and delete the files;
 * only the clear also empties the record table.
 */
package com.Jalvilio.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.main.MainTabActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testing.CourseTest;

/** Home's "clear" of all downloads, and the exit dialog's cleanup when downloads are not to be kept. */
public class ClearDownloadsTest extends CourseTest {
    /**
     * The downloaded files, checked at the end of each test for deletion.
     */
    private File first, second;

    @Before
    public void twoLessonsDownloadedAndListenedTo() throws Exception {
        exec("INSERT INTO lesson (_id, course_id, name, type, status, url) VALUES (101, 2, '函数的概念', 1, 0, '101'), "
                + "(102, 2, '函数的单调性', 1, 0, '102')");
        // LessonSteps.download returns the lesson's file on disk.
        first = LessonSteps.download(101);
        second = LessonSteps.download(102);
        exec("INSERT INTO record (name, lesson_id, time, total, date) VALUES ('函数的概念', 101, 1000, 1000, 1)");
    }

    // The clear deleted only the download folder itself, which fails while it holds files: they stayed.
    @Test
    public void clearRemovesEveryDownloadItsFilesAndTheRecords() throws Exception {
        HomeActivity home = (HomeActivity) LessonSteps.start().getCurrentActivity();
        withText(home.getWindow().getDecorView(), "清理课件").performClick();
        dialogWith("确定要清空所有已下载课件吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast and deletions happen in posted work, so the main looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT count(*) FROM downloads"));
        assertEquals(0, count("SELECT count(*) FROM lesson WHERE status <> 0"));
        assertEquals(0, count("SELECT count(*) FROM record"));
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void exitClearsTheDownloadsWhenTheyAreNotToBeKept() throws Exception {
        // Written under the preference file name the app reads and committed synchronously, so it
        // is in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("eaststudy", Context.MODE_PRIVATE).edit().putBoolean("saveDownload", false).commit();
        MainTabActivity tabs = LessonSteps.start();
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialogWith("确定要退出吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.getCurrentActivity().isFinishing());
        assertEquals(0, count("SELECT count(*) FROM downloads"));
        assertEquals(0, count("SELECT count(*) FROM lesson WHERE status <> 0"));
        // Unlike home's clear, exiting keeps the listening record.
        assertEquals(1, count("SELECT count(*) FROM record"));
        // the folder was deleted as it was, which fails while it holds files: they stayed
        assertFalse(first.exists());
        assertFalse(second.exists());
    }
}

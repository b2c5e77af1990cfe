/*
 * Drives the downloads tab on one seeded pair of downloads: a partial file on disk, matching
 * lesson and execute rows, and fixed storage sizes. It walks the running lesson through pause,
 * resume and completion, cancels the waiting one, then deletes the finished lesson from the
 * downloaded list. Clicks idle the main looper, and transfers against the test server are awaited
 * with waitFor.
 */
package com.Jalvilio.ui.download;

import static com.Jalvilio.ui.LessonSteps.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.main.MainTabActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import stub.StubServer;
import testing.CourseTest;

/** The downloads tab: both lists with sizes, progress and free space; pause, resume, cancel pending, delete. */
public class DownloadActivityTest extends CourseTest {

    @Test
    public void listsDownloadsAndPausesResumesCancelsAndDeletesThem() throws Exception {
        // The shadow uses 4096-byte blocks, so 1000000 blocks give 4,096,000,000 bytes, about 3.8
        // GB in 1024-based units, and 500000 available blocks give about 1.9 GB, the figures
        // asserted below.
        ShadowStatFs.registerStats(EastStudy.STORAGE_PATH, 1000000, 500000, 500000);
        byte[] media = StubServer.media.get("lesson.mp4");
        File partial = new File(EastStudy.DOWNLOAD_PATH, "102.mp4");
        partial.getParentFile().mkdirs();
        // Only the first 4096 bytes of the served media are written, so resuming has to ask the
        // server for the rest from offset 4096.
        Files.write(partial.toPath(), Arrays.copyOf(media, 4096));
        // two lessons being downloaded, as the download manager keeps them: one running, a third done, one waiting
        exec("INSERT INTO lesson (_id, course_id, name, type, status, url) VALUES (102, 2, '函数的单调性', 1, 3, '102'), "
                + "(103, 3, '等差数列', 1, 2, '103')");
        // The running row has status 3 with 4096 of media.length bytes; the waiting row has status
        // 2 with nothing yet; the placeholders take URL, file path and total size in order.
        exec("INSERT INTO execute (_id, download_url, lession_name, lession_type, filename, status, total_size, downloaded_size,"
                + " sort_order, course_id) VALUES (102, ?, '函数的单调性', 1, ?, 3, ?, 4096, 2, 2), (103, ?, '等差数列', 1, ?, 2, 0, 0, 1, 3)",
                StubServer.MEDIA_HOST + "lesson.mp4", partial.getPath(), media.length,
                StubServer.MEDIA_HOST + "lesson.mp4", EastStudy.DOWNLOAD_PATH + "/103.mp4");

        MainTabActivity tabs = LessonSteps.start();
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        DownloadActivity da = (DownloadActivity) tabs.getCurrentActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("存储卡总空间:3.8GB            剩余空间:1.9GB ", text(da.getWindow().getDecorView(), R.id.all_free_space));
        ListView downloading = (ListView) da.findViewById(R.id.downloading_list);
        ViewGroup running = row(downloading, "函数的单调性");
        assertEquals("正在下载", text(running, R.id.status_text));
        ProgressBar progress = (ProgressBar) running.findViewById(R.id.download_progress);
        // The bar is scaled in bytes: its maximum is the total size and its progress the
        // downloaded count.
        assertEquals(media.length, progress.getMax());
        assertEquals(4096, progress.getProgress());
        // Sizes show in whole megabytes, so 4096 bytes reads as 0MB.
        assertEquals("0MB /0MB ", text(running, R.id.lesson_size));

        // pause, then resume where it stopped
        click(running, "暂停");
        waitFor(() -> "已暂停".equals(text(row(downloading, "函数的单调性"), R.id.status_text)));
        // count returns the value of the query's first column, so this reads the lesson's status
        // itself, 1 after pausing.
        assertEquals(1, count("SELECT status FROM lesson WHERE _id = 102"));
        click(row(downloading, "函数的单调性"), "继续");
        waitFor(() -> count("SELECT count(*) FROM success WHERE _id = 102") == 1);
        assertTrue(received("/media/lesson.mp4"));
        // The server records calls from its own threads, so the list is read under its lock.
        synchronized (StubServer.calls) {
            assertTrue(StubServer.calls.stream().anyMatch(r -> "bytes=4096-".equals(r.range)));
        }
        // The finished file must equal the media exactly, so the resumed bytes were appended after
        // the first 4096.
        assertArrayEquals(media, Files.readAllBytes(partial.toPath()));

        // a waiting download is dropped
        click(row(downloading, "等差数列"), "取消");
        waitFor(() -> CourseTest.withText(downloading, "等差数列") == null);
        assertEquals(0, count("SELECT status FROM lesson WHERE _id = 103"));

        // the downloaded list: done and playable; delete asks first
        ListView downloaded = (ListView) da.findViewById(R.id.downloaded_list);
        da.findViewById(R.id.downloaded).performClick();
        assertEquals(View.GONE, downloading.getVisibility());
        assertEquals(View.VISIBLE, downloaded.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup done = row(downloaded, "函数的单调性");
        assertEquals("下载完成", text(done, R.id.status_text));
        assertEquals("播放", text(done, R.id.status_button));
        click(done, "删除");
        dialogWith("确定要删除该课件吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> CourseTest.withText(downloaded, "函数的单调性") == null);
        // Deleting removes the file, resets the lesson to status 0 and leaves it in neither list.
        assertFalse(partial.exists());
        assertEquals(0, count("SELECT status FROM lesson WHERE _id = 102"));
        assertNull(CourseTest.withText(downloading, "函数的单调性"));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Finds the button by label within one row, then idles the looper so the click's posted work
     * has run.
     */
    private static void click(ViewGroup row, String button) {
        CourseTest.withText(row, button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

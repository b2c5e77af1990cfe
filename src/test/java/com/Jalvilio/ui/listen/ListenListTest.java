/*
 * Tests the listening history: lesson rows, one downloaded, and two records, checked through the
 * text each row shows. Tapping a downloaded lesson's row starts the video player; a record whose
 * lesson is not downloaded only toasts. Clearing empties the list and the record table. A separate
 * test checks that Utils.flow sends a listen count as its own parameter value.
 */
package com.Jalvilio.ui.listen;

import static com.Jalvilio.ui.LessonSteps.row;
import static com.Jalvilio.ui.LessonSteps.shown;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.Jalvilio.R;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.util.Utils;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testing.CourseTest;

/** The listening history: its rows, playing from a row, clearing it. */
public class ListenListTest extends CourseTest {

    @Test
    public void listsRecordsPlaysFromARowAndClears() throws Exception {
        // two synced lessons, one downloaded; the records the player kept of both
        exec("INSERT INTO lesson (_id, course_id, name, type, status, url, photo) VALUES (101, 2, '函数的概念', 1, 0, '101', ''), "
                + "(102, 2, '函数的单调性', 1, 0, '102', '')");
        LessonSteps.download(101);
        // A fixed time in milliseconds, formatted below with the same pattern and default zone to
        // build the expected text.
        long date = 1360000000000L;
        exec("INSERT INTO record (name, lesson_id, time, total, date) VALUES ('函数的概念', 101, 125000, 3600000, ?), "
                + "('函数的单调性', 102, 59999, 59999, ?)", date, date - 1000);

        ListenListActivity listen = Robolectric.buildActivity(ListenListActivity.class).setup().get();
        ListView list = (ListView) listen.findViewById(R.id.listen_list);
        shadowOf(Looper.getMainLooper()).idle();
        String last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(date));
        // 125000 ms is 2 min 5 s, shown as 2分钟 because minutes are truncated; 3600000 ms is 60
        // minutes.
        assertEquals("函数的概念\n上次学习:" + last + "\n上次学习至:2分钟    总学时:60分钟\n", shown(row(list, "函数的概念")));
        // 59999 ms is under a minute, so it shows in truncated seconds as 59秒; split with limit 3
        // keeps the third line onward.
        assertEquals("上次学习至:59秒    总学时:59秒\n", shown(row(list, "函数的单调性")).split("\n", 3)[2]);

        // a row plays its lesson (it started a bare Activity, which no app declares)
        tap(list, "函数的概念");
        // A one-element array lets the lambda hand out the intent it polled.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(listen).getNextStartedActivity()) != null);
        assertEquals(VideoPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        // a lesson not downloaded is not played
        row(list, "函数的单调性").findViewById(R.id.imageView2).performClick();
        assertEquals("课件已被删除或正在下载", ShadowToast.getTextOfLatestToast());

        listen.findViewById(R.id.clear).performClick();
        dialogWith("确定要清空听课记录吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals("暂无听课记录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT count(*) FROM record"));
    }

    // the listen count was glued to its parameter's name ("stss5"): no value reached the server
    @Test
    public void theListenCountGoesOutAsAValue() {
        // The arguments are a url, a count of 5, an empty string and lesson 101; the request must
        // carry lid=101 and stss=5.
        Utils.flow("http://x/?lessonid=101", 5L, "", 101);
        assertTrue(received("xmlaction!listenAndr.do", "lid=101", "stss=5"));
    }
}

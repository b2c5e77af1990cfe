/*
 * Inserts two lessons and downloads both through LessonSteps, then opens CleanListActivity. One
 * row is ticked and cleared through the confirm dialog, and only that lesson's file, success row
 * and status must go. The step is repeated for the last lesson, which empties the list and brings
 * up the "no files" toast.
 */
package com.Jalvilio.ui.clean;

import static com.Jalvilio.ui.LessonSteps.shown;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.Jalvilio.R;
import com.Jalvilio.ui.LessonSteps;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testing.CourseTest;

/** Cleaning downloads: the checked lessons lose their files and download rows; none left is said. */
public class CleanListTest extends CourseTest {

    @Test
    public void deletesTheCheckedLessonsAndSaysWhenNoneIsLeft() throws Exception {
        // The lessons are written directly with url equal to id, so no course sync is needed
        // before downloading.
        exec("INSERT INTO lesson (_id, course_id, name, type, status, url, photo) VALUES (101, 2, '函数的概念', 1, 0, '101', ''), "
                + "(102, 2, '函数的单调性', 1, 0, '102', '')");
        File first = LessonSteps.download(101);
        File second = LessonSteps.download(102);

        CleanListActivity clean = Robolectric.buildActivity(CleanListActivity.class).setup().get();
        ListView list = (ListView) clean.findViewById(R.id.list);
        // Idling lets the list load its downloaded lessons before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The lesson downloaded last is listed first.
        assertEquals("函数的单调性\n函数的概念\n", shown(list));
        // Tapping a row ticks it for deletion; it is not deleted until the clear is confirmed.
        tap(list, "函数的概念");
        clear(clean);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals("函数的单调性\n", shown(list));
        assertEquals(0, count("SELECT count(*) FROM success WHERE _id = 101"));
        // The lesson row itself is kept, but its status goes back to 0.
        assertEquals(0, count("SELECT status FROM lesson WHERE _id = 101"));

        tap(list, "函数的单调性");
        clear(clean);
        assertFalse(second.exists());
        assertEquals(0, list.getCount());
        // Emptying the list brings up this toast.
        assertEquals("暂无文件", ShadowToast.getTextOfLatestToast());
    }

    private static void clear(CleanListActivity clean) {
        // Clear asks first; the deletion runs only when the dialog's positive button is pressed,
        // and idling then redraws the list.
        clean.findViewById(R.id.clear).performClick();
        dialogWith("确定要删除所选课件吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

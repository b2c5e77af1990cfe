/*
 * Exercises the My courses tab end to end. LessonSteps starts MainTabActivity, opens all courses
 * and downloads lesson 101. The tab at index 2 is then clicked, and its MyCourseActivity
 * expandable list is read back as text through shown, row and tap. After every tab switch or
 * dialog click the main looper is idled, so the queued list loads finish before the asserts.
 * Database state is read through count queries on the downloads and lesson tables. Settings are
 * flipped in the "eaststudy" shared preferences.
 */
package com.Jalvilio.ui.mycourse;

import static com.Jalvilio.ui.LessonSteps.row;
import static com.Jalvilio.ui.LessonSteps.shown;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.Jalvilio.R;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.main.MainTabActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.CourseTest;

/** My courses: the newest downloads and the courses of the downloaded lessons; deleting one; the saved path; exit. */
public class MyCourseTest extends CourseTest {

    @Test
    public void showsDownloadedLessonsByCourseAndDeletesOne() throws Exception {
        MainTabActivity tabs = LessonSteps.start();
        LessonSteps.allCourses(tabs);
        // download returns the lesson's file, so its removal from disk can be checked after the
        // delete.
        File file = LessonSteps.download(101);

        // Child index 2 is the My courses tab; getCurrentActivity then yields its
        // MyCourseActivity.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        MyCourseActivity my = (MyCourseActivity) tabs.getCurrentActivity();
        ExpandableListView list = LessonSteps.courseList(my);
        // Idling runs the queued list load before shown reads the groups.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("我的课程\n", shown(my.findViewById(R.id.title_text)));
        assertEquals("最新下载（1）\n高中数学（1）\n", shown(list));
        tap(list, "最新下载（1）");
        assertEquals("最新下载（1）\n函数的概念\n主讲教师 ：王老师\n高中数学（1）\n", shown(list));
        // Under the newest-downloads group the delete icon stays hidden; it is visible only on the
        // lesson row inside its course and chapter, checked below.
        assertEquals(View.INVISIBLE, row(list, "函数的概念").findViewById(R.id.imageView3).getVisibility());

        tap(list, "高中数学（1）");
        // The course group opens onto its chapter group, which opens onto the lesson row.
        tap(list, "函数（1）");
        View delete = row(list, "函数的概念").findViewById(R.id.imageView3);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The positive button confirms the delete; the following idle lets the lists refresh.
        dialogWith("确定要删除该课件吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // gone from disk and from the lists; the lesson can be downloaded again
        assertFalse(file.exists());
        // The course group disappears once its only lesson is gone, and the newest-downloads count
        // drops to 0.
        assertEquals("最新下载（0）\n", shown(list));
        assertEquals(0, count("SELECT count(*) FROM downloads"));
        // count returns the single value of the query, so here it reads lesson 101's status rather
        // than a row count.
        assertEquals(0, count("SELECT status FROM lesson WHERE _id = 101"));
    }

    // drilling in saved the course under all courses' keys, so my courses never reopened where it was left
    @Test
    public void reopensTheCourseLeftWhenThePathIsSaved() throws Exception {
        // commit writes synchronously, so savePath is already on when the tabs start on the next
        // line.
        RuntimeEnvironment.getApplication().getSharedPreferences("eaststudy", Context.MODE_PRIVATE).edit().putBoolean("savePath", true).commit();
        MainTabActivity tabs = LessonSteps.start();
        LessonSteps.allCourses(tabs);
        LessonSteps.download(101);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(LessonSteps.courseList(tabs.getCurrentActivity()), "高中数学（1）");
        // A second start stands for reopening the app; its My courses tab must open inside the
        // course, showing only the chapter group.
        MainTabActivity again = LessonSteps.start();
        again.getTabWidget().getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("函数（1）\n", shown(LessonSteps.courseList(again.getCurrentActivity())));
    }

    // a row reused for a lesson without teacher kept the old teacher; exit deleted the folder as it was
    @Test
    public void recycledRowsShowTheirOwnTeacherAndExitClearsTheFiles() throws Exception {
        MainTabActivity tabs = LessonSteps.start();
        LessonSteps.allCourses(tabs);
        File file = LessonSteps.download(101);
        // count's single value is used as an id here: the lowest lesson id whose course_id is -1
        // becomes the second download.
        LessonSteps.download(count("SELECT min(_id) FROM lesson WHERE course_id = -1"));
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        ExpandableListView list = LessonSteps.courseList(tabs.getCurrentActivity());
        // The order of the two newest downloads is not fixed, so t is the child index of the
        // lesson taught by 王老师 and 1 - t is the other.
        int t = text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list)).contains("王老师") ? 0 : 1;
        View row = list.getExpandableListAdapter().getChildView(0, t, false, null, list);
        assertTrue(text(row).contains("主讲教师 ：王老师"));
        // Passing the teacher row as convertView makes the adapter rebind that same view for the
        // other lesson; no teacher line may carry over.
        assertFalse(text(list.getExpandableListAdapter().getChildView(0, 1 - t, false, row, list)).contains("主讲教师"));

        // With saveDownload off, confirming exit must delete the download records and the files.
        RuntimeEnvironment.getApplication().getSharedPreferences("eaststudy", Context.MODE_PRIVATE).edit().putBoolean("saveDownload", false).commit();
        tabs.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialogWith("确定要退出吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("SELECT count(*) FROM downloads"));
        assertFalse(file.exists());
    }
}

package com.Jalvilio.ui.mycourse;

import static com.Jalvilio.ui.LessonSteps.row;
import static com.Jalvilio.ui.LessonSteps.shown;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.Jalvilio.R;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.main.MainTabActivity;

import java.io.File;

import org.junit.Test;

import testing.CourseTest;

/** My courses: the newest downloads and the courses of the downloaded lessons; deleting one. */
public class MyCourseTest extends CourseTest {

    @Test
    public void showsDownloadedLessonsByCourseAndDeletesOne() throws Exception {
        MainTabActivity tabs = LessonSteps.start();
        LessonSteps.allCourses(tabs);
        File file = LessonSteps.download(101);

        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        MyCourseActivity my = (MyCourseActivity) tabs.getCurrentActivity();
        ExpandableListView list = LessonSteps.courseList(my);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("我的课程\n", shown(my.findViewById(R.id.title_text)));
        assertEquals("最新下载（1）\n高中数学（1）\n", shown(list));
        tap(list, "最新下载（1）");
        assertEquals("最新下载（1）\n函数的概念\n主讲教师 ：王老师\n高中数学（1）\n", shown(list));
        assertEquals(View.INVISIBLE, row(list, "函数的概念").findViewById(R.id.imageView3).getVisibility());

        tap(list, "高中数学（1）");
        tap(list, "函数（1）");
        View delete = row(list, "函数的概念").findViewById(R.id.imageView3);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        dialogWith("确定要删除该课件吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // gone from disk and from the lists; the lesson can be downloaded again
        assertFalse(file.exists());
        assertEquals("最新下载（0）\n", shown(list));
        assertEquals(0, count("SELECT count(*) FROM downloads"));
        assertEquals(0, count("SELECT status FROM lesson WHERE _id = 101"));
    }
}

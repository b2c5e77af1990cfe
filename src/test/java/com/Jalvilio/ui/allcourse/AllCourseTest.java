/*
 * One scenario walks the all-courses tab from its first sync to a refresh. It checks the sync
 * request, the root groups with their counts, the climb down to sub-courses and lessons, and the
 * back header's icon. It also checks child-row reuse, the free group, and a refresh that picks up
 * a name changed on the server. shown compares every visible non-empty line, so row order and the
 * bracketed counts are part of each assertion.
 */
package com.Jalvilio.ui.allcourse;

import static com.Jalvilio.ui.LessonSteps.shown;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.Jalvilio.R;
import com.Jalvilio.ui.LessonSteps;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import stub.CourseApi;
import testing.CourseTest;

/** The all-courses tab: the course tree from getbklesson.aspx, sub-courses, lessons, the back header, refresh. */
public class AllCourseTest extends CourseTest {

    @Test
    public void showsTheTreeOpensCoursesAndLessonsClimbsBackAndRefreshes() throws Exception {
        AllCourseActivity all = LessonSteps.allCourses(LessonSteps.start());
        ExpandableListView list = LessonSteps.courseList(all);
        // a first sync asks for everything (the largest ids it holds are 0)
        assertTrue(received("getbklesson.aspx", "userid=null", "courseid=0", "lessonid=0"));
        // Root groups in the order the list shows them, each with its lesson count in brackets.
        assertEquals("免费课程（2）\n高中数学（2）\n高中英语（1）\n", shown(list));

        // a course opens its sub-courses, a leaf its lessons with their teacher
        tap(list, "高中数学（2）");
        assertEquals("函数（2）\n数列（1）\n", shown(list));
        ImageView back = (ImageView) all.findViewById(R.id.backHeader);
        // Below the root the header shows the back drawable; at the root it shows the logo
        // instead.
        assertEquals(R.drawable.btn_back_style, shadowOf(back.getDrawable()).getCreatedFromResId());
        tap(list, "函数（2）");
        assertTrue(shown(list).contains("函数的概念\n主讲教师 ：王老师"));
        assertTrue(shown(list).contains("函数的单调性\n主讲教师 ：王老师"));

        // the back header climbs to the root
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("免费课程（2）\n高中数学（2）\n高中英语（1）\n", shown(list));
        assertEquals(R.drawable.logo, shadowOf(back.getDrawable()).getCreatedFromResId());
        // a row reused for a lesson without teacher kept the teacher it showed before
        View row = list.getExpandableListAdapter().getChildView(2, 0, false, null, list);
        assertTrue(text(row).contains("主讲教师 ：张老师"));
        assertFalse(text(list.getExpandableListAdapter().getChildView(0, 0, false, row, list)).contains("主讲教师"));
        // the free group holds the free lessons of demoxml.do
        tap(list, "免费课程（2）");
        assertTrue(shown(list).contains("免费课程（2）\n试听：集合\n试听：音标\n高中数学（2）"));

        // refresh drops what is kept and loads the whole tree again, with the server's changes
        JSONObject english = CourseApi.data.getJSONArray("courses").getJSONObject(4);
        english.put("name", "大学英语");
        try {
            all.findViewById(R.id.refresh).performClick();
            waitFor(() -> text(list).contains("大学英语（1）"));
        } finally {
            english.put("name", "高中英语");
        }
        assertFalse(text(list).contains("高中英语"));
        // Courses 1 and 4 are still stored after the refresh, so the tree was loaded again and not
        // just dropped.
        assertEquals(2, count("SELECT count(*) FROM course WHERE _id IN (1, 4)"));
    }
}

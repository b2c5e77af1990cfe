/*
 * Tests DemoCourseActivity and DemoThread against the stub's demoLessons. They cover the free tree
 * and a download from it, the server's error shown in a dialog, downloaded statuses that survive a
 * re-sync with a new lesson listed first, and a waiting lesson that downloads on tap. open builds
 * the activity and waits until the free group is drawn, so each test starts with the sync done.
 * Changes to the shared stub data are undone in finally blocks.
 */
package com.Jalvilio.ui.democourse;

import static com.Jalvilio.ui.LessonSteps.row;
import static com.Jalvilio.ui.LessonSteps.shown;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.Upgrade.DemoThread;
import com.Jalvilio.ui.LessonSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stub.CourseApi;
import testing.CourseTest;

/** The free courses (getbkfreelesson.aspx): the free tree, its lessons, their download, the server's errors. */
public class DemoCourseTest extends CourseTest {

    @Before
    public void appStarted() {
        // the database the app made at its start (a first open from two threads at once would race)
        count("SELECT count(*) FROM lesson");
    }

    @After
    public void signOut() {
        SysApplication.setUser(null, null, null, null);
    }

    private DemoCourseActivity open() throws InterruptedException {
        DemoCourseActivity demo = Robolectric.buildActivity(DemoCourseActivity.class).setup().get();
        // The free group appears only after the sync, so waitFor polls the visible text.
        waitFor(() -> shown(LessonSteps.courseList(demo)).contains("免费试听（"));
        return demo;
    }

    @Test
    public void showsTheFreeTreeAndDownloadsAFreeLesson() throws Exception {
        DemoCourseActivity demo = open();
        ExpandableListView list = LessonSteps.courseList(demo);
        assertEquals("免费课程", ((TextView) demo.findViewById(R.id.title_text)).getText().toString());
        // Signed out, the request carries userid=null.
        assertTrue(received("getbkfreelesson.aspx", "userid=null"));
        tap(list, "免费试听（2）");
        assertEquals("免费试听（2）\n试听：集合\n试听：音标\n", shown(list));

        row(list, "试听：集合").findViewById(R.id.imageView2).performClick();
        // The latest dialog is the download confirm opened by the tap.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received("xmlaction!lessoncheckxml.do", "lessonid=1"));
        // A success row for lesson 1 marks its download as finished.
        waitFor(() -> count("SELECT count(*) FROM success WHERE _id = 1") == 1);

        // Back at the top leaves the screen
        demo.findViewById(R.id.backHeader).performClick();
        // At the top of the tree the back header finishes the screen instead of climbing.
        assertTrue(demo.isFinishing());
    }

    @Test
    public void showsTheServersErrorInItsDialog() throws Exception {
        // The stub does not know user 99, so it answers with an error message.
        SysApplication.setUser("99", "nobody", "x", "n99");
        Robolectric.buildActivity(DemoCourseActivity.class).setup();
        // dialogWith returns null until a dialog with that message shows, so waitFor polls it.
        waitFor(() -> dialogWith("用户不存在") != null);
        assertTrue(received("getbkfreelesson.aspx", "userid=99"));
    }

    // Both free-lesson syncs reused one ContentValues: once a new lesson was inserted (status 0), the
    // lessons updated after it got status 0 too, and a downloaded free lesson showed as not downloaded.
    @Test
    public void aNewFreeLessonListedFirstLeavesDownloadedOnesAsTheyAre() throws Exception {
        DemoCourseActivity demo = open();
        // The second sync writes its own row for each free lesson (200000002 for lesson 2), so
        // both copies are downloaded and checked.
        DemoThread.requestTread(demo);
        waitFor(() -> count("SELECT count(*) FROM lesson WHERE _id = 200000002") == 1);
        LessonSteps.download(2);
        LessonSteps.download(200000002);

        JSONArray free = CourseApi.data.getJSONArray("demoLessons");
        JSONObject added = JSONObject.parseObject("{\"_id\": 3, \"course_id\": 11, \"name\": \"试听：函数\", \"url\": \"3\","
                + " \"lessonid\": 3, \"sort_order\": 0, \"photo\": \"lesson.png\", \"media\": \"lesson.mp4\"}");
        // Added at index 0, so the new lesson, inserted with status 0, is handled before lesson 2
        // is updated.
        free.add(0, added);
        try {
            open();
            DemoThread.requestTread(demo);
            // Both syncs have stored the new lesson, so both have also finished updating the
            // lessons after it.
            waitFor(() -> count("SELECT count(*) FROM lesson WHERE _id IN (3, 200000003)") == 2);
        } finally {
            free.remove(added);
        }
        // Both downloaded copies keep status 4 after the re-sync.
        assertEquals(2, count("SELECT count(*) FROM lesson WHERE _id IN (2, 200000002) AND status = 4"));
    }

    // a lesson left waiting (status 2) shows the download icon, but its tap did nothing
    @Test
    public void aWaitingLessonDownloadsOnItsTap() throws Exception {
        ExpandableListView list = LessonSteps.courseList(open());
        // Every stored lesson is set to waiting before the group is opened, so the row binds with
        // status 2.
        exec("UPDATE lesson SET status = 2");
        tap(list, "免费试听（2）");
        row(list, "试听：集合").findViewById(R.id.imageView2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count("SELECT count(*) FROM success WHERE _id = 1") == 1);
    }
}

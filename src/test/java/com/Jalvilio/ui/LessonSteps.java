/*
 * Shared Robolectric steps for the lesson tests, all working on the real app database and the stub
 * server. start builds the tab activity, and allCourses then moves to the all-courses tab once
 * both syncs have finished. download runs the download manager directly and blocks until the
 * lesson row reports success. tap, row and shown find and read list rows by their visible text.
 * Callers run start and allCourses before tapping rows, because courseList and row expect the
 * expandable list to be filled already.
 */
package com.Jalvilio.ui;

import static org.robolectric.Shadows.shadowOf;
import static testing.ServerTest.waitFor;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.ui.allcourse.AllCourseActivity;
import com.Jalvilio.ui.main.MainTabActivity;
import com.Jalvilio.util.Utils;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testing.CourseTest;

/** Steps the lesson tests share: the app started, the course tree synced, a lesson downloaded, a row tapped. */
public final class LessonSteps {

    public static MainTabActivity start() {
        // setup() runs create, start and resume, so each tab and its first sync are already under
        // way when this returns.
        return Robolectric.buildActivity(MainTabActivity.class).setup().get();
    }

    /** Switches to the all-courses tab and waits for its course sync (and Home's free-lesson sync). */
    public static AllCourseActivity allCourses(MainTabActivity tabs) throws InterruptedException {
        // Two lesson rows with course_id -1 show that Home's free-lesson sync has written its
        // lessons; waitFor polls the count until it holds.
        waitFor(() -> CourseTest.count("SELECT count(*) FROM lesson WHERE course_id = -1") == 2);
        // Child tab 1 is the all-courses tab; getCurrentActivity is read only after the click, so
        // it returns that tab's activity.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        AllCourseActivity all = (AllCourseActivity) tabs.getCurrentActivity();
        View list = all.findViewById(R.id.expandableCourseListView);
        // The list counts as synced once a root course with its lesson count in brackets is drawn.
        waitFor(() -> CourseTest.text(list).contains("高中数学（2）"));
        return all;
    }

    /** Downloads a synced lesson as its download button does: the file url from the server, then the download manager. */
    public static File download(int id) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        LessonManager lessons = new LessonManager(app);
        Lesson l = lessons.get(id);
        // The lesson handed to the manager must carry the url the server returns for the file, not
        // the stored one.
        l.setUrl(Utils.GetActualUrl(l.getUrl()));
        DownloadManager.getInstance(app, EastStudy.maxThreadCount).execute(l);
        // The row is read again on each poll because the download threads write the status to the
        // database, not to l.
        waitFor(() -> lessons.get(id).getStatus() == EastStudy.STATUS_SUCCESSFUL);
        return new File(lessons.getFilePathName(id));
    }

    /** Taps the row of a list that shows this text. */
    public static void tap(AbsListView list, String label) {
        View v = row(list, label);
        // performItemClick needs the row's flat position and id, so both are taken from the list
        // for this row.
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        // Idling runs the work the click posted, so the list shows its new content before the
        // caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a list that shows this text. */
    public static ViewGroup row(AbsListView list, String label) {
        View v = CourseTest.withText(list, label);
        while (v.getParent() != list) v = (View) v.getParent();
        return (ViewGroup) v;
    }

    /** The non-empty texts under a view, one a line. */
    public static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        // Empty lines are dropped, so "A\n\nB" becomes "A\nB\n" whatever empty views a row holds.
        for (String line : CourseTest.text(v).split("\n"))
            if (!line.isEmpty()) sb.append(line).append('\n');
        return sb.toString();
    }

    public static ExpandableListView courseList(android.app.Activity a) {
        // The expandable list id is the same in AllCourseActivity and DemoCourseActivity, so one
        // lookup serves both.
        return (ExpandableListView) a.findViewById(R.id.expandableCourseListView);
    }

    /**
     * Only static steps, so no instances.
     */
    private LessonSteps() {
    }
}

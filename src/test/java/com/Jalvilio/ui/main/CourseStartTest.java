/*
 * Starts the whole app through LessonSteps against the test server and checks its start-up work:
 * four tabs, home with its gallery and badge, the serial sign-in that stores the site url, the
 * version check that offers an update, the free-lesson sync and the banner download. Further tests
 * follow an accepted update to the installer intent, rerun the demo sync after renaming a served
 * lesson, and open a database left at schema version 1. Start-up jobs finish in the background, so
 * each result is awaited with waitFor.
 */
package com.Jalvilio.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.Jalvilio.Constans;
import com.Jalvilio.R;
import com.Jalvilio.Upgrade.DemoThread;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.home.HomeActivity;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.CourseApi;
import stub.StubServer;
import testing.CourseTest;

/**
 * The course app's start: builds its launcher, the tab host, and follows it to its first working
 * screen, Home, with the start-up jobs done against the stand-in server.
 */
public class CourseStartTest extends CourseTest {

    @Test
    public void startsOnHomeSignsInSyncsAndOffersTheUpdate() throws Exception {
        // two course lessons kept from an earlier course-list sync, not downloaded yet
        exec("INSERT INTO lesson (_id, course_id, name, type, status) VALUES (101, 2, '函数的概念', 1, 0), (102, 2, '函数的单调性', 1, 0)");

        MainTabActivity tabs = LessonSteps.start();
        TabWidget widget = tabs.getTabWidget();
        assertEquals(4, widget.getTabCount());
        String[] labels = {"首页", "全部课程", "我的课程", "下载管理"};
        for (int i = 0; i < 4; i++) assertTrue(text(widget.getChildTabViewAt(i)).contains(labels[i]));

        HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
        Gallery gallery = (Gallery) home.findViewById(R.id.home_gallery);
        // The gallery reports a fixed 1000 items regardless of how many pictures exist.
        assertEquals(1000, gallery.getAdapter().getCount());
        assertTrue(home.findViewById(R.id.myView).isShown());
        TextView badge = (TextView) home.findViewById(R.id.numbg);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the two seeded lessons, both at status 0.
        assertEquals("2", badge.getText().toString());

        // site sign-in by serial stores the site's url
        SharedPreferences prefs = home.getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
        waitFor(() -> "http://mobile.courseportal.example/wendu".equals(prefs.getString("url", null)));
        assertTrue(received("xmlaction!mainloginxml.do", "tqpadsn=wendu", "tqpadver=1.1.0"));
        // the server's version 6 is above the app's 5: the update prompt
        waitFor(() -> dialogWith(home.getString(R.string.soft_update_info)) != null);
        // the free lessons are synced into the all-course tree (course -1)
        waitFor(() -> count("SELECT count(*) FROM lesson WHERE course_id = -1 AND type = 2") == 2);
        // the banner pictures from adv.aspx replace the placeholders
        waitFor(() -> new File(EastStudy.ImagePath, "t3.png").exists());
        ImageView first = (ImageView) gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.home_img);
        // -1 means the drawable was not created from a resource id, so the first picture now comes
        // from the downloaded file, not a placeholder.
        assertEquals(-1, shadowOf(first.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theUpdateDownloadsItsPackageAndOpensTheInstaller() throws Exception {
        HomeActivity home = (HomeActivity) LessonSteps.start().getCurrentActivity();
        waitFor(() -> dialogWith(home.getString(R.string.soft_update_info)) != null);
        dialogWith(home.getString(R.string.soft_update_info)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // Other activities may start first, so intents are drained until one with ACTION_VIEW
        // appears.
        waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) install[0] = next;
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The served bytes are keyed by the URL's last path segment: a URL ending in "/x.apk"
        // gives "x.apk".
        byte[] served = StubServer.media.get(Constans.APK_UPDATE_URL.substring(Constans.APK_UPDATE_URL.lastIndexOf('/') + 1));
        // The file the intent points at must hold exactly what the server served.
        assertArrayEquals(served, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    // The demo sync stores each free lesson as _id + 200000000 but looked rows up by the bare _id:
    // it rewrote the free-course copy of the lesson and never updated its own rows.
    @Test
    public void demoSyncKeepsTheFreeCourseCopyAndFollowsRenames() throws Exception {
        exec("INSERT INTO lesson (_id, course_id, name, type, status) VALUES (1, 11, '试听：集合', 2, 0)");
        HomeActivity home = (HomeActivity) LessonSteps.start().getCurrentActivity();
        // Demo lesson 1 is stored as 1 + 200000000 = 200000001, beside the row with the bare id.
        waitFor(() -> count("SELECT count(*) FROM lesson WHERE _id = 200000001") == 1);
        assertEquals(1, count("SELECT count(*) FROM lesson WHERE _id = 1 AND course_id = 11"));

        // The served demo data is shared, so the first lesson's name is changed only inside try
        // and restored in finally.
        JSONObject lesson = CourseApi.data.getJSONArray("demoLessons").getJSONObject(0);
        String name = lesson.getString("name");
        lesson.put("name", "试听：集合（新）");
        try {
            // Runs the demo sync again on the same home activity; the rename must reach the row it
            // created before.
            DemoThread.requestTread(home);
            waitFor(() -> count("SELECT count(*) FROM lesson WHERE _id = 200000001 AND name = '试听：集合（新）'") == 1);
        } finally {
            lesson.put("name", name);
        }
    }

    // the upgrade from version 1 left its demo and chat tables: creating them again threw, the database never opened
    @Test
    public void aVersionOneDatabaseOpensAfterTheUpdate() {
        // Creates the file under the helper's database name first, so the helper finds it on its
        // first open.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(DBHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE demo (id INTEGER PRIMARY KEY, name text)");
        old.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, content text)");
        // Version 1 makes the helper's upgrade path run over tables that already exist.
        old.setVersion(1);
        old.close();
        // These counts only pass if the database opened after the upgrade with the old tables
        // present.
        assertEquals(1, count("SELECT count(*) FROM chat"));
        assertEquals(0, count("SELECT count(*) FROM demo"));
    }
}

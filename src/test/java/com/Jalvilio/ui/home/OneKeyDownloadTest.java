/*
 * Covers home's one-key download from a signed-out state. A click signs the device in with the
 * test server, checks each lesson still at status 0 with the server, queues it in the downloads
 * table and switches to the downloads tab; a second click must neither sign in again nor queue
 * anything. An unregistered device gets a dialog and nothing changes.
 */
package com.Jalvilio.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.download.DownloadActivity;
import com.Jalvilio.ui.main.MainTabActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stub.CourseApi;
import testing.CourseTest;

/** Home's one-key download: signs the device in when needed, queues every lesson not downloaded, shows the downloads tab. */
public class OneKeyDownloadTest extends CourseTest {
    private MainTabActivity tabs;
    private HomeActivity home;

    @Before
    public void notSignedIn() {
        // ISUPDATE and the user are static, so they are reset here and after each test to keep
        // tests independent.
        EastStudy.ISUPDATE = false;
        SysApplication.setUser(null, null, null, null);
        // Lessons 101 and 102 are at status 0; 103 is at status 4 and must be skipped.
        exec("INSERT INTO lesson (_id, course_id, name, type, status, url) VALUES (101, 2, '函数的概念', 1, 0, '101'), "
                + "(102, 2, '函数的单调性', 1, 0, '102'), (103, 3, '等差数列', 1, 4, '103')");
        tabs = LessonSteps.start();
        home = (HomeActivity) tabs.getCurrentActivity();
    }

    @After
    public void signOut() {
        EastStudy.ISUPDATE = false;
        SysApplication.setUser(null, null, null, null);
    }

    @Test
    public void signsInQueuesTheLessonsNotDownloadedAndShowsDownloads() throws Exception {
        // The badge counts the two lessons at status 0.
        assertEquals("2", ((TextView) home.findViewById(R.id.numbg)).getText().toString());
        home.findViewById(R.id.down_id).performClick();
        assertTrue(tabs.getCurrentActivity() instanceof DownloadActivity);
        waitFor(() -> "已添加2个课件到下载列表".equals(ShadowToast.getTextOfLatestToast()));

        // the device's user, as the server signed it in
        assertTrue(received("xmlaction!loginxml.do", "tqpadsn=wendu", "tqpadmac=1"));
        JSONObject user = null;
        // The signed-in user must be one of the server's users, found by name, with the same
        // password.
        for (JSONObject u : CourseApi.list("users")) if (u.getString("username").equals(SysApplication.getUserName())) user = u;
        assertNotNull(user);
        assertEquals(user.getString("password"), SysApplication.getPassWord());
        // both lessons not downloaded are queued, with their file urls from the server
        assertTrue(received("xmlaction!lessoncheckxml.do", "lessonid=101"));
        assertTrue(received("xmlaction!lessoncheckxml.do", "lessonid=102"));
        assertFalse(received("xmlaction!lessoncheckxml.do", "lessonid=103"));
        assertEquals(2, count("SELECT count(*) FROM downloads WHERE _id IN (101, 102)"));

        // signed in now: the next click does not sign in again, and nothing is left to queue
        int logins = calls("loginxml.do");
        home.findViewById(R.id.down_id).performClick();
        waitFor(() -> "没有需要下载的课件".equals(ShadowToast.getTextOfLatestToast()));
        // The login count taken before the second click must not change after it.
        assertEquals(logins, calls("loginxml.do"));
    }

    @Test
    public void anUnregisteredDeviceIsToldAndNothingIsQueued() throws Exception {
        JSONArray users = CourseApi.data.getJSONArray("users");
        List<Object> all = new ArrayList<>(users);
        // Removing every user whose mac is "1", the value the device sends as tqpadmac, leaves the
        // device unknown to the server.
        users.removeIf(u -> "1".equals(((JSONObject) u).getString("mac")));
        // The users array is shared by the test server, so finally restores it even when the wait
        // fails.
        try {
            home.findViewById(R.id.down_id).performClick();
            waitFor(() -> dialogWith("本机尚未注册，请先注册") != null);
        } finally {
            users.clear();
            users.addAll(all);
        }
        // The failed sign-in leaves the update flag false, no user name and no downloads rows.
        assertFalse(EastStudy.ISUPDATE);
        assertNull(SysApplication.getUserName());
        assertEquals(0, count("SELECT count(*) FROM downloads"));
    }
}

/*
 * Drives RegistActivity against the CourseApi stub. A number is typed into editText1 and submit is
 * clicked. Results are read from the latest toast, the requests the server received, the stub's
 * "users" list, and the user held by SysApplication. The user is cleared before and after every
 * test, so one test's registration never leaks into another.
 */
package com.Jalvilio.ui.regist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONObject;

import stub.CourseApi;
import testing.CourseTest;

/** Registering the device with a mobile number: the server's answer shows, the new user is kept for the other screens. */
public class RegistActivityTest extends CourseTest {

    @Before
    public void signedOut() {
        SysApplication.setUser(null, null, null, null);
    }

    @After
    public void signOut() {
        SysApplication.setUser(null, null, null, null);
    }

    /** Registers a new number through the screen, as a new user does; returns the number. */
    public static String registerNewUser() throws Exception {
        // 139 followed by eight digits of the microsecond clock modulo 10^8. For example, nanoTime
        // 5,123,456,789,000 gives 5,123,456,789 µs, then 23456789, then 13923456789, so repeated
        // runs rarely hit a number already registered.
        String mobile = String.format("139%08d", (System.nanoTime() / 1000) % 100000000);
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        ((EditText) regist.findViewById(R.id.editText1)).setText(mobile);
        regist.findViewById(R.id.submitButton).performClick();
        // The request runs asynchronously; the refused case below shows the activity stays open,
        // so finishing marks a completed registration.
        waitFor(regist::isFinishing);
        return mobile;
    }

    @Test
    public void registersTheNumberAndKeepsTheUser() throws Exception {
        String mobile = registerNewUser();

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // received matches a request to that path carrying every listed parameter.
        assertTrue(received("xmlaction!registerxml.do", "mobile=" + mobile, "tqpadsn=wendu", "tqpadmac=1"));
        JSONObject kept = null;
        // The generated number makes a duplicate match unlikely; if there were one, the last match
        // would win.
        for (JSONObject u : CourseApi.list("users")) if (mobile.equals(u.getString("mobile"))) kept = u;
        assertNotNull(kept);
        assertEquals(mobile, SysApplication.getUserName());
        assertEquals(kept.getString("password"), SysApplication.getPassWord());
        assertEquals(kept.getString("userid"), SysApplication.getUserId());
    }

    @Test
    public void aRefusedNumberShowsTheServersAnswerAndEmptyIsNotSent() throws Exception {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        EditText number = (EditText) regist.findViewById(R.id.editText1);
        // The baseline call count lets the empty submit be shown to send nothing.
        int calls = calls("registerxml.do");
        regist.findViewById(R.id.submitButton).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, calls("registerxml.do"));

        // the number of the seeded user is taken
        number.setText("13800000001");
        regist.findViewById(R.id.submitButton).performClick();
        // The server's refusal arrives asynchronously as a dialog carrying its text, so the test
        // waits for that dialog.
        waitFor(() -> dialogWith("该手机号码已注册") != null);
        assertFalse(regist.isFinishing());
        assertEquals(null, SysApplication.getUserName());
    }
}

/*
 * Drives the sign-in screen through three areas: the first-run guide gallery with its dot
 * indicator, local checks for empty fields, and sign-in against the stub server. Results are read
 * from several places: SharedPreferences ("config" for the guide flag, "user_info" for the
 * session), the latest toast, the recorded next activity, and the stub's list of calls. form()
 * marks the guide as seen before creating the activity, so those tests start on the form; the
 * first-run test skips form() so that the guide shows.
 */
package com.jalvilio.views.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvilio.MainActivity;
import com.jalvilio.R;
import com.jalvilio.guidegallery.GuideGallery;
import com.jalvilio.views.comple.compleInfoActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import testing.ServerTest;

public class UILoginActivityTest extends ServerTest {

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** the sign-in form, guide already seen */
	private static UILoginActivity form() {
		// With "seeUseful" already true, the activity goes straight to the form.
		prefs("config").edit().putBoolean("seeUseful", true).commit();
		return Robolectric.setupActivity(UILoginActivity.class);
	}

	private static Intent signIn(UILoginActivity login, String email, String password) throws Exception {
		((EditText) login.findViewById(R.id.login_edit_email)).setText(email);
		((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		// The button is disabled while the request runs, so its return to enabled marks the answer
		// as handled either way; the result is the started activity, or null when sign-in failed.
		waitFor(() -> login.findViewById(R.id.login_button_login).isEnabled());
		return shadowOf(login).getNextStartedActivity();
	}

	private static long authorizeCalls() {
		// Counting authorize.html calls lets a test show that no sign-in request was sent.
		synchronized (StubServer.calls) {
			return StubServer.calls.stream().filter(c -> c.path.endsWith("authorize.html")).count();
		}
	}

	/** A quick swipe to the left over a third of the guide, then frames until the page settles. */
	public static void swipeLeft(GuideGallery guide) {
		long t = SystemClock.uptimeMillis();
		// The finger moves from 60% to 28% of the width in eight 10 ms steps of 4%, about a third
		// of the width within 90 ms.
		float y = guide.getHeight() / 2f, w = guide.getWidth();
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.6f, y, 0));
		for (int i = 1; i <= 8; i++) {
			guide.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.6f - i * 0.04f), y, 0));
		}
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.28f, y, 0));
		// the Gallery animates by re-posting itself: give it frames of 16 ms
		for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private static int drawableOf(LinearLayout dots, int i) {
		// The resource a dot's background was created from shows whether that dot is the selected
		// one.
		return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void firstRunShowsGuideWithDotsThenTheForm() {
		UILoginActivity login = Robolectric.setupActivity(UILoginActivity.class);
		GuideGallery guide = login.findViewById(R.id.guide_gallery);
		LinearLayout dots = login.findViewById(R.id.guide_pointer);
		// Four dots for four guide pages, with the first dot selected.
		assertEquals(4, dots.getChildCount());
		assertEquals(R.drawable.useful_p1, drawableOf(dots, 0));
		swipeLeft(guide);
		assertEquals(R.drawable.useful_p0, drawableOf(dots, 0));
		assertEquals(R.drawable.useful_p1, drawableOf(dots, 1));
		// Three more swipes go past the last page, where the form replaces the guide and
		// "seeUseful" is stored.
		for (int i = 0; i < 3; i++) swipeLeft(guide);
		assertNotNull(login.findViewById(R.id.login_edit_email));
		assertTrue(prefs("config").getBoolean("seeUseful", false));
	}

	@Test
	public void emptyEmailOrPasswordIsRefusedBeforeAnyCall() {
		UILoginActivity login = form();
		long before = authorizeCalls();
		((EditText) login.findViewById(R.id.login_edit_email)).setText("  ");
		login.findViewById(R.id.login_button_login).performClick();
		assertEquals("邮箱不能为空哟", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_edit_email)).setText("xiaoming@example.com");
		login.findViewById(R.id.login_button_login).performClick();
		assertEquals("密码不能为空哟", ShadowToast.getTextOfLatestToast());
		// Neither refusal sent a sign-in request.
		assertEquals(before, authorizeCalls());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		// A null result means no activity started, and no token was stored.
		assertNull(signIn(form(), "xiaoming@example.com", "wrong"));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(prefs("user_info").getString("token", null));
	}

	@Test
	public void signInStoresTheSessionAndPrefillsTheAccountNextTime() throws Exception {
		// The account field also accepts a phone number.
		Intent next = signIn(form(), "13800000002", "abcdef");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences user = prefs("user_info");
		assertNotNull(stub.QaState.byToken(user.getString("token", null)));
		assertEquals("2", user.getString("user_id", null));
		// coins and exp from the server's answer are stored as ints.
		assertEquals(60, user.getInt("coins", -1));
		assertEquals(120, user.getInt("exp", -1));

		// "seeUseful" was set by form() earlier in this test, so this new activity shows the form,
		// filled with the last account and password.
		UILoginActivity again = Robolectric.setupActivity(UILoginActivity.class);
		assertEquals("13800000002", ((EditText) again.findViewById(R.id.login_edit_email)).getText().toString());
		assertEquals("abcdef", ((EditText) again.findViewById(R.id.login_edit_password)).getText().toString());
	}

	@Test
	public void incompleteProfileLeadsToCompletion() throws Exception {
		Intent next = signIn(form(), "newbie@example.com", "123456");
		assertEquals(compleInfoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("个人信息不完整"));
		// The user id is stored even for an incomplete profile, so the completion screen can send
		// it.
		assertEquals("3", prefs("user_info").getString("user_id", null));
	}

	/** An answer that is no JSON (a page from the network in between) fails the update check and the sign-in without a crash. */
	@Test
	public void answersThatAreNoJsonShowAFailedConnection() throws Exception {
		// The version check and the sign-in both get HTML back; the previous routes are kept so
		// the finally block can restore them.
		StubServer.Route version = StubServer.route("getversion.html", req -> "<html>portal</html>");
		StubServer.Route authorize = StubServer.route("authorize.html", req -> "<html>portal</html>");
		try {
			assertNull(signIn(form(), "xiaoming@example.com", "123456"));
			assertEquals("连接服务器失败！", ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.route("getversion.html", version);
			StubServer.route("authorize.html", authorize);
		}
	}
}

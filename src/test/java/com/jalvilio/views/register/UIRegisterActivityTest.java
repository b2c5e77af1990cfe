/*
 * Tests the sign-up screen against the stub server. Input is checked locally first: the name must
 * be a mobile number or an email, and the password six to fifteen characters. A valid new name is
 * created on the server, its token is saved in user_info, and the profile screen opens next. A
 * taken name or a failing server leaves the user on the screen with the button enabled again.
 * Every test starts with a fresh activity after the stored installed version is set.
 */
package com.jalvilio.views.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;

import com.jalvilio.R;
import com.jalvilio.views.comple.compleInfoActivity;
import com.jalvilio.views.login.UILoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

public class UIRegisterActivityTest extends ServerTest {
	private UIRegisterActivity register;
	private Button registerButton;

	@Before
	public void open() {
		// the launcher stores the installed version before any screen checks for updates
		RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE)
				.edit().putString("version", "1.0").commit();
		// setupActivity creates, starts and resumes the screen, so its fields and click listeners
		// are ready.
		register = Robolectric.setupActivity(UIRegisterActivity.class);
		registerButton = register.findViewById(R.id.view_register);
	}

	private void fill(String name, String password) {
		((EditText) register.findViewById(R.id.ac_me_login_0_name)).setText(name);
		((EditText) register.findViewById(R.id.ac_me_login_0_password)).setText(password);
	}

	@Test
	public void nameMustBeMobileOrEmailAndPasswordSixToFifteen() {
		// performClick calls the listener even on a disabled button, so the following checks reach
		// validation anyway.
		assertFalse(registerButton.isEnabled());
		fill("xiaoming", "123456");
		registerButton.performClick();
		assertEquals("用户名不正确！", ShadowToast.getTextOfLatestToast());
		// Ten digits, one short of a mobile number, is rejected the same way as a plain word.
		fill("1380000000", "123456");
		registerButton.performClick();
		assertEquals("用户名不正确！", ShadowToast.getTextOfLatestToast());
		// Five characters is one below the minimum of six, and the sixteen characters below are
		// one above the maximum of fifteen.
		fill("13800000009", "12345");
		registerButton.performClick();
		assertEquals("密码长度不正确！", ShadowToast.getTextOfLatestToast());
		fill("someone@example.com", "1234567890123456");
		registerButton.performClick();
		assertEquals("密码长度不正确！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void newUserIsCreatedAndCompletesTheProfileNext() throws Exception {
		// nanoTime keeps the name unique, so the shared server never reports it as taken, even on
		// a rerun.
		String name = "new" + System.nanoTime() + "@example.com";
		fill(name, "secret1");
		registerButton.performClick();
		// peek leaves the intent queued, so the following get can still inspect it.
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(compleInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		QaState.User created = QaState.byLogin(name);
		assertNotNull(created);
		assertEquals("secret1", created.password);
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("token", null);
		// The token saved locally must belong to the user the server just created.
		assertEquals(created, QaState.byToken(token));
		assertTrue(register.isFinishing());
	}

	@Test
	public void takenNameShowsTheServersMessage() throws Exception {
		fill("xiaoming@example.com", "123456");
		registerButton.performClick();
		waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(registerButton.isEnabled());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void haveAnAccountOpensSignIn() {
		register.findViewById(R.id.view_login).performClick();
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(UILoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** With the server failing, the failure is shown, the dialog closes and the button comes back; an update check answered with no JSON does not crash. */
	@Test
	public void aFailedRequestIsShownAndTheButtonComesBack() throws Exception {
		// route swaps the handler and returns the previous one, which the finally block puts back
		// even if the test fails.
		StubServer.Route route = StubServer.route("register.html", req -> { throw new Exception("down"); });
		// The version check gets an HTML page instead of JSON, which the screen must survive while
		// opening.
		StubServer.Route version = StubServer.route("getversion.html", req -> "<html>portal</html>");
		try {
			register = Robolectric.setupActivity(UIRegisterActivity.class); // its update check gets no JSON
			registerButton = register.findViewById(R.id.view_register);
			// a task queued after the check finishes after it
			AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... none) { return null; }
			}.execute();
			// Waiting for this later task means the version check has already finished before
			// registration starts.
			waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
			fill("new" + System.nanoTime() + "@example.com", "secret1");
			registerButton.performClick();
			waitFor(() -> "连接服务器失败!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.route("register.html", route);
			StubServer.route("getversion.html", version);
		}
		assertTrue(registerButton.isEnabled());
		// The progress dialog shown while registering is closed again after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(register).getNextStartedActivity());
	}
}

/*
 * Follows the app's start across activities, building each next activity from the Intent the
 * previous one started. UILoadingActivity shows its version label and starts UILoginActivity. Four
 * left swipes pass the guide, and signing in starts MainActivity, whose tab specs are checked by
 * tag. The second test removes the active network, so the launcher stops at an error dialog and
 * starts nothing.
 */
package com.jalvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvilio.guidegallery.GuideGallery;
import com.jalvilio.views.answerquestion.UIAnswerQuestinActivity;
import com.jalvilio.views.loading.UILoadingActivity;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.login.UILoginActivityTest;
import com.jalvilio.views.more.More;
import com.jalvilio.views.source.UIsourceActivity;
import com.jalvilio.views.wdwd.UIwdwtActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testing.ServerTest;

/**
 * The Q&A app's start: from its launcher UILoadingActivity through the first-run guide and the
 * sign-in to the signed-in main screen, against the stand-in server.
 */
public class QaStartTest extends ServerTest {

	@Test
	public void launcherLeadsThroughGuideAndSignInToMainScreen() throws Exception {
		Activity loading = Robolectric.setupActivity(UILoadingActivity.class);
		// The expected label is built from the same string resource with "1.0" as its argument.
		assertEquals(loading.getString(R.string.loading_version_info, "1.0"),
				((TextView) loading.findViewById(R.id.loading_version_info)).getText().toString());
		// The hand-over happens later, so the test waits; peek leaves the Intent queued for
		// getNextStartedActivity.
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(loading).getNextStartedActivity();
		assertEquals(UILoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// The launcher finishes itself once it has started the sign-in screen.
		assertTrue(loading.isFinishing());

		// first run: the guide; moving past its last page shows the sign-in form
		UILoginActivity login = Robolectric.buildActivity(UILoginActivity.class, toLogin).setup().get();
		GuideGallery guide = login.findViewById(R.id.guide_gallery);
		// Four swipes move past the guide's pages; swipeLeft is shared with UILoginActivityTest.
		for (int i = 0; i < 4; i++) UILoginActivityTest.swipeLeft(guide);
		EditText email = login.findViewById(R.id.login_edit_email);
		email.setText("xiaoming@example.com");
		((EditText) login.findViewById(R.id.login_edit_password)).setText("123456");
		login.findViewById(R.id.login_button_login).performClick();
		// Sign-in answers asynchronously; the started Intent marks its success.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent toMain = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// Scans every dialog shown so far for an AlertDialog with the update title; none may
		// appear.
		assertTrue("same version: no update offered", ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof AlertDialog && "软件更新".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		assertEquals("ZXWD", main.getTabHost().getCurrentTabTag());
		// Robolectric's TabHost keeps the tabs' specs but starts no tab content
		assertEquals(UIAnswerQuestinActivity.class.getName(), tab(main, "ZXWD"));
		assertEquals(UIwdwtActivity.class.getName(), tab(main, "WDWD"));
		assertEquals(UIsourceActivity.class.getName(), tab(main, "KC"));
		assertEquals(More.class.getName(), tab(main, "GD"));
	}

	private static String tab(MainActivity main, String tag) {
		// getSpecByTag then getContentAsIntent gives the activity class the tab would host.
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void withoutNetworkTheLauncherOffersOnlyToQuit() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the launcher sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity loading = Robolectric.setupActivity(UILoadingActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络错误", shadowOf(dialog).getTitle().toString());
		assertEquals("点我退出本应用", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// A null next Intent proves the launcher started nothing.
		assertNull(shadowOf(loading).getNextStartedActivity());
	}
}

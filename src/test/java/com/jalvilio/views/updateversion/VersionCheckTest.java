/*
 * Tests the update offer that the sign-in and registration screens show when getversion.html
 * reports a newer version. The setup raises the stub server's appVersion to 1.1 and the teardown
 * puts the seeded value back, since QaState is shared by all tests. offer waits for the
 * asynchronously shown dialog and checks its text. The tests cover declining, downloading with a
 * notification, installing from registration, and numeric version comparison.
 */
package com.jalvilio.views.updateversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.register.UIRegisterActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** The update offer of the sign-in and registration screens (getversion.html, installed 1.0). */
public class VersionCheckTest extends ServerTest {
	private String seeded;

	@Before
	public void newerVersionOnTheServer() {
		// QaState.version is static, so without restore every later test would see 1.1.
		seeded = QaState.version.getString("appVersion");
		QaState.version.put("appVersion", "1.1");
	}

	@After
	public void restore() {
		QaState.version.put("appVersion", seeded);
	}

	private static SharedPreferences versionPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE);
	}

	private static byte[] apk() {
		String url = QaState.version.getString("url");
		// The package's bytes are keyed in StubServer.media by the last path segment of the
		// advertised url.
		return StubServer.media.get(url.substring(url.lastIndexOf('/') + 1));
	}

	private static AlertDialog offer() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
		assertEquals("当前版本：1.0\n发现版本：1.1", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void laterRemembersTheOfferedVersion() throws Exception {
		Robolectric.setupActivity(UILoginActivity.class);
		// The negative button declines the offer; idling the looper runs its handler before the
		// prefs are read.
		offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.1", versionPrefs().getString("version", null));
	}

	@Test
	public void updateDownloadsThePackageWithNotifiedProgress() throws Exception {
		Robolectric.setupActivity(UILoginActivity.class);
		offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "下载完毕".equals(ShadowToast.getTextOfLatestToast()));
		File file = new File(Environment.getExternalStorageDirectory(), "AppUpdateAndroid.apk");
		assertArrayEquals(apk(), Files.readAllBytes(file.toPath()));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 18 is the one the download posts, and its auto-cancel flag must be set once
		// the download is done.
		Notification n = shadowOf(nm).getNotification(18);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("1.1", versionPrefs().getString("version", null));
	}

	@Test
	public void registrationUpdateDownloadsAndOpensTheInstaller() throws Exception {
		// A remembered 1.0, older than the offered 1.1, does not suppress the offer.
		versionPrefs().edit().putString("version", "1.0").commit();
		UIRegisterActivity register = Robolectric.setupActivity(UIRegisterActivity.class);
		offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		Intent install = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's data points at the downloaded file, whose bytes must equal the
		// server's package.
		assertArrayEquals(apk(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals("1.1", versionPrefs().getString("version", null));
	}

	/** Versions compare part by part as numbers, so 1.10 is newer than 1.9 and the update is offered. */
	@Test
	public void aTenthMinorReleaseIsNewerThanTheNinth() throws Exception {
		QaState.version.put("appVersion", "1.10");
		Context app = RuntimeEnvironment.getApplication();
		// The installed versionName is changed through the package info, so the app reads 1.9 as
		// current. As strings "1.10" sorts before "1.9", but compared as numbers 10 > 9.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		Robolectric.setupActivity(UILoginActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("当前版本：1.9\n发现版本：1.10", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Resetting the recorded dialogs makes the next wait see only the registration screen's
		// dialog, which must appear even with 1.9 remembered.
		ShadowAlertDialog.reset();
		versionPrefs().edit().putString("version", "1.9").commit();
		Robolectric.setupActivity(UIRegisterActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}

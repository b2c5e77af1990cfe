/*
 * Drives the profile screen MoreGrxx through Robolectric against the shared stub server. openMine
 * signs a user in, clicks the profile entry on More, builds MoreGrxx from the intent More started,
 * then waits for the name to load. The tests check the shown info and ability bars, and the avatar
 * round trip through UIPopwindowPhoto, updateuserinfo.html and the server's media. They also check
 * that a failing userinfo.html route leaves a picked picture refused without any uncaught
 * exception. The upload changes the xiaoming user's avatar URLs on the server, so they are
 * captured when the instance is built and written back after each test.
 */
package com.jalvilio.views.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.views.selectphoto.UIPopwindowPhoto;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** 个人信息: one's own profile and changing its avatar. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGrxxTest extends ServerTest {

	/**
	 * The server's own user record, not a snapshot: the upload test reads the new avatar URL from
	 * it after the request.
	 */
	private final QaState.User xiaoming = QaState.byLogin("xiaoming@example.com");
	/**
	 * JUnit builds a fresh instance for every test method, so this always holds the URLs as they
	 * were before the current test ran.
	 */
	private final String[] avatar = {xiaoming.profile_img_small_url, xiaoming.profile_img_big_url};

	/**
	 * Runs even when a test fails, so later tests and classes on the shared server see the
	 * original avatar.
	 */
	@After
	public void restoreAvatar() {
		xiaoming.profile_img_small_url = avatar[0];
		xiaoming.profile_img_big_url = avatar[1];
	}

	/** My profile, opened from the "more" tab as the app opens it. */
	private static MoreGrxx openMine(String login) throws Exception {
		MoreTest.signIn(login);
		More more = Robolectric.setupActivity(More.class);
		more.findViewById(R.id.more_grxx).performClick();
		// Built from the very intent More started, so the screen gets the extras the app really
		// passes.
		MoreGrxx grxx = Robolectric.buildActivity(MoreGrxx.class, shadowOf(more).getNextStartedActivity()).setup().get();
		// The name stays empty until the profile answer arrives (the failure test relies on that),
		// so non-empty text marks the load as done.
		waitFor(() -> text(grxx, R.id.grxx_name).length() > 0);
		return grxx;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Gives null while the ImageView has no drawable or a drawable that is not a BitmapDrawable,
	 * so callers can poll it safely.
	 */
	private static Bitmap picture(MoreGrxx grxx) {
		ImageView pic = grxx.findViewById(R.id.grxx_pic);
		return pic.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) pic.getDrawable()).getBitmap() : null;
	}

	@Test
	public void myProfileShowsInfoAbilityAndPicture() throws Exception {
		MoreGrxx grxx = openMine("xiaoming@example.com");
		assertEquals("小明", text(grxx, R.id.grxx_name));
		assertEquals("第一中学", text(grxx, R.id.grxx_school));
		assertEquals("高一", text(grxx, R.id.grxx_grade));
		assertEquals(xiaoming.coins + "", text(grxx, R.id.grxx_xbnum));
		assertEquals(xiaoming.exp + "", text(grxx, R.id.grxx_jyznum));
		// The rank text is built from the server's own rank for this user, with the same spaced
		// colon the screen uses.
		assertEquals("综合排名 ： " + QaState.rank(xiaoming), text(grxx, R.id.grxx_zhpm));
		// getCreatedFromResId tells which resource the sex icon came from.
		assertEquals(R.drawable.gr_male_icon, shadowOf(((ImageView) grxx.findViewById(R.id.grxx_sex)).getDrawable()).getCreatedFromResId());
		// All nine ability bars must be visible for this user.
		int[] bars = {R.id.grxx_yw, R.id.grxx_sx, R.id.grxx_yy, R.id.grxx_wl, R.id.grxx_hx, R.id.grxx_sw, R.id.grxx_ls, R.id.grxx_dl, R.id.grxx_zz};
		for (int bar : bars) assertEquals(View.VISIBLE, grxx.findViewById(bar).getVisibility());
		assertEquals("80", text(grxx, R.id.grxx_ywnum));
		assertEquals("92", text(grxx, R.id.grxx_sxnum));
		assertEquals("68", text(grxx, R.id.grxx_zznum));
		// a higher score, a longer bar
		assertTrue(grxx.findViewById(R.id.grxx_sx).getLayoutParams().width > grxx.findViewById(R.id.grxx_yw).getLayoutParams().width);
		// The avatar arrives after the text fields, so it gets its own wait.
		waitFor(() -> shows(grxx, StubServer.media.get("head.png")));
	}

	/** The profile's picture is the image of these bytes. */
	private static boolean shows(MoreGrxx grxx, byte[] image) {
		Bitmap shown = picture(grxx);
		// sameAs compares size, config and every pixel; NATIVE graphics mode makes decoding and
		// comparing real, so the shown bitmap must decode from exactly these bytes.
		return shown != null && shown.sameAs(BitmapFactory.decodeByteArray(image, 0, image.length));
	}

	@Test
	public void newAvatarIsUploadedAndShown() throws Exception {
		MoreGrxx grxx = openMine("xiaoming@example.com");
		waitFor(() -> shows(grxx, StubServer.media.get("head.png")));
		grxx.findViewById(R.id.grxx_pic).performClick();
		// Clicking the picture starts the popup for a result; this takes that request.
		Intent toPopup = shadowOf(grxx).getNextStartedActivityForResult().intent;
		assertEquals(UIPopwindowPhoto.class.getName(), toPopup.getComponent().getClassName());

		// the popup takes a photo and hands back the file it saved
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built from the captured intent so its result can later be handed back against the same
		// request.
		UIPopwindowPhoto popup = Robolectric.buildActivity(UIPopwindowPhoto.class, toPopup).setup().get();
		popup.findViewById(R.id.selectphotomode_photo).performClick();
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.RED);
		// Answers the camera request with a 40×30 red bitmap in the "data" extra.
		shadowOf(popup).receiveResult(shadowOf(popup).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", shot));
		assertTrue(popup.isFinishing());
		Intent picked = shadowOf(popup).getResultIntent();
		// The popup's result holds a file path in "data"; those file bytes are what the profile
		// must show and the server must store.
		byte[] saved = Files.readAllBytes(new File(picked.getStringExtra("data")).toPath());

		// Handing back toPopup pairs the result with grxx's own request, so its result handler
		// sees the matching request code.
		shadowOf(grxx).receiveResult(toPopup, shadowOf(popup).getResultCode(), picked);
		// Asserted without waiting: the picture shows as soon as the result arrives, before the
		// upload answers.
		assertTrue(shows(grxx, saved));
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.Req up;
		synchronized (StubServer.calls) {
			// reduce((a, b) -> b) keeps the last matching call; get() throws if the upload never
			// reached the server.
			up = StubServer.calls.stream().filter(c -> c.path.endsWith("updateuserinfo.html")).reduce((a, b) -> b).get();
		}
		// The upload also resends the unchanged name, grade, gender and school, as the codes the
		// request carries.
		assertEquals(Arrays.asList("小明", "3", "m", "1"), Arrays.asList(up.get("name"), up.get("grade"), up.get("gender"), up.get("school")));
		String url = xiaoming.profile_img_small_url;
		// The new URL is MEDIA_HOST followed by the media key, so cutting off the prefix finds the
		// stored bytes.
		assertArrayEquals(saved, StubServer.media.get(url.substring(StubServer.MEDIA_HOST.length())));

		// opened again, my profile shows the new picture from the server
		MoreGrxx again = openMine("xiaoming@example.com");
		// Reopening shows that the profile request now serves the new picture, not just the first
		// screen.
		waitFor(() -> shows(again, saved));
	}

	/** Mended: a failed profile request (or one answered with no JSON) crashed its task; a picture picked then crashed the upload. */
	@Test
	public void aPictureAfterAFailedProfileRequestIsRefusedWithoutACrash() throws Exception {
		MoreTest.signIn("xiaoming@example.com");
		// Two kinds of failure: a route that throws, and one that answers HTML where JSON is
		// expected.
		for (StubServer.Route failing : Arrays.<StubServer.Route>asList(req -> { throw new Exception("down"); }, req -> "<html>busy</html>"))
			refusedWithoutACrash(failing);
	}

	private static void refusedWithoutACrash(StubServer.Route failing) throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread land in crashes instead of ending the run, and the
		// last assertion fails on any of them.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// route gives back the handler it replaced, put back in finally so later tests get the
		// normal profile answer.
		StubServer.Route info = StubServer.route("userinfo.html", failing);
		try {
			// Opened directly with the extras More passes, so the failing profile request is the
			// first and only one.
			MoreGrxx grxx = Robolectric.buildActivity(MoreGrxx.class,
					new Intent().putExtra("user_id", "1").putExtra("flag", 123)).setup().get();
			grxx.findViewById(R.id.grxx_pic).performClick();
			Intent toPopup = shadowOf(grxx).getNextStartedActivityForResult().intent;
			File shot = File.createTempFile("shot", ".png");
			Files.write(shot.toPath(), StubServer.media.get("head.png"));
			// Hands back a path to a real file holding head.png, as the popup would, without
			// running the popup.
			shadowOf(grxx).receiveResult(toPopup, Activity.RESULT_OK, new Intent().putExtra("data", shot.getPath()));
			// Clears earlier toasts so one left from the previous round cannot satisfy the wait.
			ShadowToast.reset();
			waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
			// The profile never loaded, so the name stays empty.
			assertEquals("", text(grxx, R.id.grxx_name));
		} finally {
			StubServer.route("userinfo.html", info);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// The exceptions' own text becomes the failure message.
		assertTrue(crashes.toString(), crashes.isEmpty());
	}
}

/*
 * Covers what a question carries besides its text: a voice from UISelectPopupWindow, a camera or
 * gallery photo from UIPopwindowSelectphotomodeActivity, and the friends and groups it mentions.
 * Each test walks the screens by started intents and receiveResult. It then publishes with
 * UIPublishActivityTest's helpers and checks the publish_q.html request, the stored question and
 * the server's media. A QaSnapshot taken before each test is restored after it, and external
 * storage is marked mounted before each test.
 */
package com.jalvilio.views.publish;

import static com.jalvilio.views.publish.UIPublishActivityTest.fill;
import static com.jalvilio.views.publish.UIPublishActivityTest.lastPublish;
import static com.jalvilio.views.publish.UIPublishActivityTest.publish;
import static com.jalvilio.views.publish.UIPublishActivityTest.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.views.selectphoto.UIPopwindowSelectphotomodeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** What goes with a question: a recorded voice, a photo, the friends and groups it is sent to. */
public class PublishAttachmentsTest extends ServerTest {

	/**
	 * Server state as it was before the current test; restored afterwards because all test classes
	 * share one server.
	 */
	private QaSnapshot server;

	@Before
	public void keepServer() {
		server = new QaSnapshot();
	}

	@After
	public void restoreServer() {
		server.restore();
	}

	@Before
	public void sdcard() {
		// Recording and photo saving check the storage state; the no-card test unmounts it on
		// purpose.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Records about a second (the bytes stand for the microphone) and hands the recording to the screen. */
	private static byte[] record(UIPublishActivity publish) throws Exception {
		publish.findViewById(R.id.tw_imgbutton_voice).performClick();
		Intent toRecorder = shadowOf(publish).getNextStartedActivity();
		UISelectPopupWindow recorder = Robolectric.buildActivity(UISelectPopupWindow.class, toRecorder).setup().get();
		// These bytes go into the recorder's file so the upload can be compared byte for byte.
		byte[] voice = "#!AMR\n stand-in voice".getBytes("UTF-8");
		// UISelectPopupWindow.file is static and holds the path the recorder chose during setup;
		// the no-card test sets it to null first.
		Files.write(UISelectPopupWindow.file.toPath(), voice);
		// Stopping is held back until the recorder's count field reaches at least 1.
		waitFor(() -> recorder.count >= 1);
		recorder.findViewById(R.id.tw_voice_textiew).performClick();
		assertTrue(recorder.isFinishing());
		// Routes the recorder's result back against the publish screen's own request.
		shadowOf(publish).receiveResult(toRecorder, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		return voice;
	}

	@Test
	public void recordedVoiceShowsItsLengthAndIsUploaded() throws Exception {
		signIn("xiaoming@example.com");
		UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
		byte[] voice = record(publish);
		assertEquals(View.GONE, publish.findViewById(R.id.tw_imgbutton_voice).getVisibility());
		assertEquals(View.VISIBLE, publish.findViewById(R.id.voiceplay).getVisibility());
		// A positive whole number of seconds and two apostrophes, e.g. "1''" or "12''"; "0''"
		// fails the pattern.
		assertTrue(((TextView) publish.findViewById(R.id.voiceTime)).getText().toString().matches("[1-9]\\d*''"));

		fill(publish, "听听我读得对吗？");
		publish(publish);
		// The recording goes as the request's audio_data part.
		assertArrayEquals(voice, lastPublish().files.get("audio_data"));
		String url = QaState.questions.get(0).audio_url;
		// Media is keyed by the URL's last path segment.
		assertArrayEquals(voice, StubServer.media.get(url.substring(url.lastIndexOf('/') + 1)));
	}

	@Test
	public void deletedVoiceIsNotUploaded() throws Exception {
		signIn("xiaoming@example.com");
		UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
		record(publish);
		File file = UISelectPopupWindow.file;
		// Gives the file a 1000 ms duration; ShadowMediaPlayer needs media info for a data source
		// before it can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects every player's shadow as it is created, to inspect what the play screen
		// started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		publish.findViewById(R.id.voiceplay).performClick();
		Intent toPlayer = shadowOf(publish).getNextStartedActivity();
		UISelectPopupWindow_PlayVoice player = Robolectric.buildActivity(UISelectPopupWindow_PlayVoice.class, toPlayer).setup().get();
		// The play screen starts playing the recorded file as soon as it is created.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), players.get(0).getDataSource());

		// The delete button removes the recording file itself.
		player.findViewById(R.id.tw_playvoice_textiew).performClick();
		assertFalse(file.exists());
		shadowOf(publish).receiveResult(toPlayer, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		assertEquals(View.VISIBLE, publish.findViewById(R.id.tw_imgbutton_voice).getVisibility());
		assertEquals(View.GONE, publish.findViewById(R.id.voiceplay).getVisibility());

		// the recorder opened again and left with Back: the screen shows no voice, none may go
		publish.findViewById(R.id.tw_imgbutton_voice).performClick();
		Intent toRecorder = shadowOf(publish).getNextStartedActivity();
		UISelectPopupWindow recorder = Robolectric.buildActivity(UISelectPopupWindow.class, toRecorder).setup().get();
		// Fresh bytes land in the same file, as if recorded, before Back is pressed.
		Files.write(file.toPath(), "#!AMR\n abandoned".getBytes("UTF-8"));
		// Back must not count as a finished recording.
		recorder.onBackPressed();
		shadowOf(publish).receiveResult(toRecorder, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		assertEquals(View.GONE, publish.findViewById(R.id.voiceplay).getVisibility());

		fill(publish, "不要语音了");
		publish(publish);
		// No audio part goes, and the question keeps an empty audio URL rather than the abandoned
		// file.
		assertNull(lastPublish().files.get("audio_data"));
		assertEquals("", QaState.questions.get(0).audio_url);
	}

	@Test
	public void photoFromTheCameraShowsAndIsUploaded() throws Exception {
		signIn("xiaoming@example.com");
		// Opened on its own: after the camera answers it starts UIPublishActivity with the saved
		// file's path in "data".
		UIPopwindowSelectphotomodeActivity popup = Robolectric.setupActivity(UIPopwindowSelectphotomodeActivity.class);
		popup.findViewById(R.id.selectphotomode_photo).performClick();
		Intent camera = shadowOf(popup).getNextStartedActivity();
		shadowOf(popup).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		Intent toPublish = shadowOf(popup).getNextStartedActivity();

		UIPublishActivity publish = Robolectric.buildActivity(UIPublishActivity.class, toPublish).setup().get();
		assertEquals(View.VISIBLE, publish.findViewById(R.id.tw_linearlayout_for_small_pictures).getVisibility());
		assertNotNull(((ImageView) publish.findViewById(R.id.tw_imgview_small_picture01)).getDrawable());
		// INVISIBLE, not GONE, so the take-picture button keeps its place in the layout.
		assertEquals(View.INVISIBLE, publish.findViewById(R.id.tw_imgbutton_take_picture).getVisibility());

		fill(publish, "看图回答");
		publish(publish);
		// The popup's saved file must be what the server stored under the question's first image
		// URL.
		byte[] photo = Files.readAllBytes(new File(toPublish.getStringExtra("data")).toPath());
		String url = QaState.questions.get(0).img_url.get(0);
		assertArrayEquals(photo, StubServer.media.get(url.substring(url.lastIndexOf('/') + 1)));
	}

	@Test
	public void chosenFriendsAndGroupsGetTheQuestionAsAMention() throws Exception {
		// UIPublishActivityTest's signIn returns the user, so its mention count can be compared.
		QaState.User me = signIn("13800000002");
		int atMe = me.at;
		QaState.User xiaoming = QaState.byId("1"), xiaoli = QaState.byId("5");
		// Counts before publishing; each must rise by exactly one.
		int atXiaoming = xiaoming.at, atXiaoli = xiaoli.at;
		UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
		publish.findViewById(R.id.tw_imgbutton_at_friends).performClick();
		Intent toFriends = shadowOf(publish).getNextStartedActivity();
		// as UIAtFriendsActivity's "完成" returns them: 小明 ticked, and the group 数学兴趣小组 (小明, 小红, 小丽)
		shadowOf(publish).receiveResult(toFriends, Activity.RESULT_OK,
				new Intent().putExtra("name", "@小明@数学兴趣小组").putExtra("id", "@1").putExtra("group", "@2"));
		assertEquals("@小明@数学兴趣小组", ((TextView) publish.findViewById(R.id.tw_textview_at_friend)).getText().toString());

		fill(publish, "大家帮我看看这道题");
		publish(publish);
		// The id lists go unchanged as sendto_user and sendto_group.
		assertEquals("@1", lastPublish().get("sendto_user"));
		assertEquals("@2", lastPublish().get("sendto_group"));
		assertEquals(atXiaoming + 1, xiaoming.at);
		assertEquals(atXiaoli + 1, xiaoli.at);
		// User 1 is both ticked and a member of group 2 yet gains only 1, so each user is
		// mentioned once per question; the sender gains none.
		assertEquals("not to the sender", atMe, me.at);
		QaState.Mention m = QaState.mentions.get(0);
		// The just-published question sits at index 0, so the newest mention points to it.
		assertEquals(QaState.questions.get(0).id, m.question_id);
	}

	/** Without a memory card the recorder says so and closes. */
	@Test
	public void recorderWithoutMemoryCardCloses() throws Exception {
		signIn("xiaoming@example.com");
		UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
		publish.findViewById(R.id.tw_imgbutton_voice).performClick();
		Intent toRecorder = shadowOf(publish).getNextStartedActivity();
		// Unmounted only after the publish screen started the recorder, so just the recorder's own
		// check sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Static, so a file left by an earlier test would otherwise carry over.
		UISelectPopupWindow.file = null; // no recording yet
		UISelectPopupWindow recorder = Robolectric.buildActivity(UISelectPopupWindow.class, toRecorder).setup().get();
		assertTrue(recorder.isFinishing());
		assertEquals("没有检测到存储卡", ShadowToast.getTextOfLatestToast());
	}

	/** A gallery that answers only with the picture's content Uri: the picture is saved and handed on. */
	@Test
	public void photoFromTheGalleryUri() throws Exception {
		UIPopwindowSelectphotomodeActivity popup = Robolectric.setupActivity(UIPopwindowSelectphotomodeActivity.class);
		popup.findViewById(R.id.selectphotomode_xiangce).performClick();
		Intent gallery = shadowOf(popup).getNextStartedActivity();
		// Only a content Uri, no "data" extra: the popup must read and save the picture itself.
		shadowOf(popup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(popup.isFinishing());
		// A non-empty saved file proves the picture was written before it was handed on.
		assertTrue(new File(shadowOf(popup).getNextStartedActivity().getStringExtra("data")).length() > 0);
	}
}

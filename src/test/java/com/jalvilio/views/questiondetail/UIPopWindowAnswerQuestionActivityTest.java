/*
 * Tests the popup that posts an answer to a question, driving it the way a user would: typing
 * text, holding a recording for real seconds, taking a photo through the camera intent, then
 * sending. Each test signs in through the shared helpers and opens the popup, either from a detail
 * page's answer button or directly with an id and token. Afterwards the tests check the stub
 * server's state (the request to publish_a.html, the stored answer, the replies, coins and exp)
 * and the detail page the result is handed back to. A QaSnapshot taken before each test is
 * restored after it, because other test classes reuse the same server. Recorder and player release
 * are checked through private fields read by reflection.
 */
package com.jalvilio.views.questiondetail;

import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.last;
import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.row;
import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.signIn;
import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvilio.R;
import com.jalvilio.utils.SoundUtil;
import com.jalvilio.views.publish.QaSnapshot;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** Answering: text, a recorded voice and a photo go to publish_a.html; the answer shows and earns a coin. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIPopWindowAnswerQuestionActivityTest extends ServerTest {

	/** The device's media scanner, which turns the camera's file:// target into its own Uri (here: the same file). */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers every call made to the media store authority with a Bundle holding a file Uri
		 * for the given path under Intent.EXTRA_STREAM, so the scanned path maps back to the same
		 * file.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * onCreate returns true so the provider counts as started; every other operation returns
		 * an empty default because the tests never query, insert, update or delete through it.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Snapshot of the shared stub server taken before each test and restored by putServerBack.
	 */
	private QaSnapshot server;

	@Before
	public void sdCardAndMediaScanner() {
		// Mounted external storage lets the popup write its recording and the camera target under
		// Environment.getExternalStorageDirectory().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering under MediaStore.AUTHORITY sends media store calls from the app to
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		server = new QaSnapshot(); // all test classes share one server: put back after each test
	}

	@After
	public void putServerBack() {
		// Runs even when a test fails, so answers, coins and exp added here never leak into later
		// tests.
		server.restore();
	}

	/** Records for about the given seconds (the popup's timer counts real seconds), then taps "完成录音". */
	private static void record(UIPopWindowAnswerQuestionActivity popup, int seconds) throws Exception {
		popup.findViewById(R.id.answer_imgbutton_voice).performClick();
		// The 300 ms margin lets the popup's per-second timer tick before the stop tap: for 1
		// second the wait is 1300 ms and the length reads "1''", and for 0 it is 300 ms and the
		// length reads "0''".
		long end = System.currentTimeMillis() + seconds * 1000L + 300;
		waitFor(() -> System.currentTimeMillis() > end);
		popup.findViewById(R.id.answer_button_wwcl).performClick();
	}

	private static UIPopWindowAnswerQuestionActivity popup(Intent toPopup) {
		// setup() takes the activity through create, start and resume, so its views and listeners
		// exist before the first click.
		return Robolectric.buildActivity(UIPopWindowAnswerQuestionActivity.class, toPopup).setup().get();
	}

	@Test
	public void answerWithTextVoiceAndPhoto() throws Exception {
		QaState.User me = signIn("13800000002");
		// The baseline values are taken before answering; user "1" is the asker, whose reply count
		// is expected to rise by one.
		int coins = me.coins, exp = me.exp, askerReplies = QaState.byId("1").reply;
		// Question 2 starts with no answers, so open waits for a single row; after sending, the
		// list grows to two.
		UIQuestionDetailActivity detail = UIQuestionDetailActivityTest.open(2);
		ListView list = detail.findViewById(R.id.tmxq_listview);
		row(list, 0).findViewById(R.id.tmxq_item_button_answer).performClick();
		// The popup is built from this exact intent so that its result can later be delivered back
		// to the detail page against the same request.
		Intent toPopup = shadowOf(detail).getNextStartedActivity();
		UIPopWindowAnswerQuestionActivity popup = popup(toPopup);

		((EditText) popup.findViewById(R.id.answer_edittext_reply)).setText("疑是地上霜。");
		record(popup, 1);
		assertEquals("1''", text(popup.getWindow().getDecorView(), R.id.answer_textview_length));
		// The file is written after recording so that the upload at send time carries known audio
		// bytes from StubServer.media.
		Files.write(new File(Environment.getExternalStorageDirectory(), "jalvilio_Audio/audio.3gp").toPath(),
				StubServer.media.get("voice.amr")); // what the microphone gave
		popup.findViewById(R.id.answer_imgbutton_photo).performClick();
		Intent camera = shadowOf(popup).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is written to the path the popup named in EXTRA_OUTPUT, which is where a real
		// camera would save it.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
				StubServer.media.get("q_pic.png"));
		// The result carries null data, so the photo can only reach the popup through the file
		// written to EXTRA_OUTPUT.
		shadowOf(popup).receiveResult(camera, Activity.RESULT_OK, null);
		popup.findViewById(R.id.answer_imgbutton_send).performClick();
		assertTrue(popup.isFinishing());

		// Delivers the popup's result intent to the detail page as if the popup had just closed,
		// which triggers the reload the next wait depends on.
		shadowOf(detail).receiveResult(toPopup, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		// Both conditions are needed: the reward toast proves the server replied, and a count of 2
		// (question plus new answer) proves the list reloaded.
		waitFor(() -> ShadowToast.showedToast("学币+1\n能力值+1\n经验值+1") && list.getCount() == 2);
		assertTrue(ShadowToast.showedToast("回答问题成功"));
		View answer = row(list, 1);
		assertEquals("疑是地上霜。", text(answer, R.id.tmxq_item_content));
		assertEquals("小红", text(answer, R.id.tmxq_item_name));
		assertEquals(View.VISIBLE, answer.findViewById(R.id.tmxq_item_picture_1).getVisibility());
		assertEquals(View.VISIBLE, answer.findViewById(R.id.tmxq_item_button_playvoice).getVisibility());

		// last returns the most recent request the stub server received for that page, including
		// its multipart files.
		StubServer.Req sent = last("publish_a.html");
		assertEquals("2", sent.get("replyto_question"));
		assertTrue(sent.files.containsKey("img_data") && sent.files.containsKey("audio_data"));
		QaState.Answer kept = QaState.question(2).answers.get(0);
		assertEquals(me.id, kept.user_id);
		// Stripping MEDIA_HOST from the stored audio_url gives the key under which the stub saved
		// the upload, which shows the voice file was both received and linked to the answer.
		assertTrue(StubServer.media.containsKey(kept.audio_url.substring(StubServer.MEDIA_HOST.length())));
		assertEquals(askerReplies + 1, QaState.byId("1").reply);
		assertEquals(coins + 1, me.coins);
		assertEquals(exp + 1, me.exp);
		// The popup also writes the new coin count to the user_info preferences, not only to the
		// server.
		assertEquals(coins + 1, detail.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("coins", 0));
	}

	/** A second recording counts its own seconds from zero. */
	@Test
	public void deletedVoiceCanBeRecordedAgain() throws Exception {
		signIn("xiaoming@example.com");
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("token", null);
		// Opens the popup directly with the extras the detail page would put: question id 3 and
		// the session token.
		Intent toPopup = new Intent().putExtra("id", 3L).putExtra("token", token);
		UIPopWindowAnswerQuestionActivity popup = popup(toPopup);
		View decor = popup.getWindow().getDecorView();
		record(popup, 1);
		assertEquals("1''", text(decor, R.id.answer_textview_length));
		popup.findViewById(R.id.answer_textview_length).performClick(); // play: the delete panel shows
		// answer_button_sc deletes the recording, which brings back the record button and hides
		// the length.
		popup.findViewById(R.id.answer_button_sc).performClick();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.answer_imgbutton_voice).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.answer_textview_length).getVisibility());

		record(popup, 0);
		// A 300 ms second recording shows "0''" only if the counter was reset; a counter carried
		// over from the first recording would read at least "1''".
		assertEquals("0''", text(decor, R.id.answer_textview_length));
	}

	/** Send during a recording ends it: the recorder is released and the timer stops. */
	@Test
	public void sendWhileRecordingStopsTheRecorder() throws Exception {
		signIn("xiaoming@example.com");
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("token", null);
		UIPopWindowAnswerQuestionActivity popup = popup(new Intent().putExtra("id", 3L).putExtra("token", token));
		popup.findViewById(R.id.answer_imgbutton_voice).performClick();
		// The recorder is read before send because the check afterwards is on this same object's
		// state.
		MediaRecorder recorder = ReflectionHelpers.getField(popup, "mRecorder");
		popup.findViewById(R.id.answer_imgbutton_send).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		// A null timer field shows that send stopped the tick that updates the recording length.
		assertNull(ReflectionHelpers.getField(popup, "timer"));
	}

	/** SoundUtil records into a file (not a folder) and keeps it for playing and deleting. */
	@Test
	public void soundUtilRecordsIntoTheFileItKeeps() throws Exception {
		SoundUtil.startRecord();
		SoundUtil.stopRecord();
		// The recording path must name a file, and recordFile must be that same file, because
		// playing and deleting both use it.
		assertFalse(new File(SoundUtil.recordFile_path).isDirectory());
		assertEquals(new File(SoundUtil.recordFile_path), SoundUtil.recordFile);
	}

	/** Each play frees the player before it, and closing the popup frees the last. */
	@Test
	public void playersAreReleased() throws Exception {
		signIn("xiaoming@example.com");
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("token", null);
		ActivityController<UIPopWindowAnswerQuestionActivity> c = Robolectric.buildActivity(UIPopWindowAnswerQuestionActivity.class,
				new Intent().putExtra("id", 3L).putExtra("token", token)).setup();
		record(c.get(), 0);
		View length = c.get().findViewById(R.id.answer_textview_length);
		// Tapping the length toggles between playing and showing the text again, so three taps
		// produce two separate players.
		length.performClick(); // plays
		MediaPlayer first = ReflectionHelpers.getField(c.get(), "mPlayer");
		length.performClick(); // back to the text
		length.performClick(); // plays again
		// The first player has to reach END when the second play starts, not only when the popup
		// closes.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = ReflectionHelpers.getField(c.get(), "mPlayer");
		// Running the lifecycle through to destroy is what must release the player still held in
		// mPlayer.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}
}

/*
 * Tests the full-picture screen, which receives a picture URL and an audio URL as extras, loads
 * the picture, and offers turning, pinch zoom, one-finger drag and voice playback. drawn() records
 * where the view draws its bitmap by using a Canvas that captures drawBitmap instead of painting,
 * and touch() dispatches synthetic multi-pointer MotionEvents straight to the view. The tests wait
 * for the progress bar to hide, then compare drawn positions and button backgrounds, and check
 * that the player is released when the screen closes.
 */
package com.jalvilio.views.scanpicture;

import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.jalvilio.R;
import com.jalvilio.utils.ImageService;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/**
 * The full picture of a question (started with the extras MyListViewAdapter puts, see
 * UIQuestionDetailActivityTest): turn, pinch zoom, drag, play/stop its voice; no voice, no play button.
 */
public class UIScanPictureActivityTest extends ServerTest {

	/** Where and how big the picture is drawn: x, y, width, height. */
	private static int[] drawn(View v) {
		int[] at = new int[4];
		// Only the last drawBitmap call is kept, so the result describes the picture as the view
		// finally draws it.
		v.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
				at[0] = (int) left; at[1] = (int) top; at[2] = b.getWidth(); at[3] = b.getHeight();
			}
		});
		return at;
	}

	private static UIScanPictureActivity open(QaState.Question q) throws Exception {
		// A question without images gets an empty picture URL, so the screen is always started
		// with the extra present.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIScanPictureActivity.class)
				.putExtra("pictureUrl", q.img_url.isEmpty() ? "" : q.img_url.get(0)).putExtra("audioUrl", q.audio_url);
		UIScanPictureActivity scan = Robolectric.buildActivity(UIScanPictureActivity.class, intent).setup().get();
		// The progress bar hides once loading ends, whether or not the picture loaded.
		waitFor(() -> scan.findViewById(R.id.scan_image_progressbar).getVisibility() == View.GONE);
		return scan;
	}

	private static void touch(View v, long t, int action, float[]... points) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the array index, so the second point is pointer 1 in every event.
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = points[i][0];
			c[i].y = points[i][1];
		}
		// Down time and event time are both t; the remaining arguments give no meta state or
		// buttons, unit precision, and no device, edge, source or flags.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, points.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pictureTurnsZoomsDragsAndItsVoicePlays() throws Exception {
		signIn("13800000002");
		QaState.Question q = QaState.question(10);
		// Robolectric's MediaStore gives a stand-in bitmap of the size hinted for the downloaded file
		ShadowBitmapFactory.provideWidthAndHeightHints(ImageService.getImageTest(q.img_url.get(0)), 320, 240);
		// Every media source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		UIScanPictureActivity scan = open(q);
		ComplexImageView image = scan.findViewById(R.id.scan_image_dragimageview);
		int h = image.getHeight();
		assertEquals(320, image.getWidth());
		// The 320-wide picture fills the view's width and is centred vertically: with a view
		// height of 480, y = (480 - 240) / 2 = 120.
		assertEquals(Arrays.toString(new int[] {0, (h - 240) / 2, 320, 240}), Arrays.toString(drawn(image)));

		scan.findViewById(R.id.translate).performClick();
		// Turning swaps the sides to 240 by 320, so it is centred horizontally at x = (320 - 240)
		// / 2 = 40.
		assertEquals(Arrays.toString(new int[] {40, (h - 320) / 2, 240, 320}), Arrays.toString(drawn(image)));

		long t = SystemClock.uptimeMillis(); // two fingers spread apart, five steps: 1.5 times
		touch(image, t, MotionEvent.ACTION_DOWN, new float[] {100, 200});
		// Pointer index 1 is placed in the action's index bits, so this event marks the second
		// finger touching down.
		touch(image, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {100, 200}, new float[] {200, 200});
		// Each step moves the fingers 10 apart on each side, so their gap grows from 100 to 200
		// over the five moves.
		for (int i = 1; i <= 5; i++) touch(image, t, MotionEvent.ACTION_MOVE, new float[] {100 - i * 10, 200}, new float[] {200 + i * 10, 200});
		// The 240 by 320 picture is now drawn 1.5 times larger, at 360 by 480, from the top left
		// corner.
		assertEquals(Arrays.toString(new int[] {0, 0, 360, 480}), Arrays.toString(drawn(image)));
		touch(image, t, MotionEvent.ACTION_DOWN, new float[] {100, 100}); // one finger drags it left and up
		touch(image, t, MotionEvent.ACTION_MOVE, new float[] {70, 80});
		// The finger moved by (-30, -20), and the picture moved by the same amount.
		assertEquals(Arrays.toString(new int[] {-30, -20, 360, 480}), Arrays.toString(drawn(image)));

		Button play = scan.findViewById(R.id.scan_image_button_play_audio);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		// With the 1000 ms duration above, the button shows 1 while playing.
		assertEquals("1", play.getText().toString());
		assertEquals(R.drawable.yyxp_stop_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.yyxq_play_btn, shadowOf(play.getBackground()).getCreatedFromResId());

		scan.findViewById(R.id.scan_image_button_back).performClick();
		assertTrue(scan.isFinishing());
	}

	@Test
	public void pictureWithoutVoiceHidesThePlayButton() throws Exception {
		signIn("xiaoming@example.com");
		// Question 3 has no voice, so there is nothing to play.
		UIScanPictureActivity scan = open(QaState.question(3));
		assertEquals(View.GONE, scan.findViewById(R.id.scan_image_button_play_audio).getVisibility());
	}

	/** A picture that could not be loaded can still be turned (nothing to turn). */
	@Test
	public void turnWithoutAPicture() throws Exception {
		signIn("xiaoming@example.com");
		QaState.Question q = new QaState.Question();
		// No stub media exists at this URL, so loading fails and the screen has no picture.
		q.img_url = Arrays.asList(StubServer.MEDIA_HOST + "missing.png");
		q.audio_url = "";
		UIScanPictureActivity scan = open(q);
		scan.findViewById(R.id.translate).performClick();
		// Turning with no bitmap must leave the screen open.
		assertFalse(scan.isFinishing());
	}

	/** The voice plays again with one tap after it ended; a voice that cannot be opened shows play; closing releases the player. */
	@Test
	public void voiceReplaysAfterItsEndAndThePlayerIsReleased() throws Exception {
		signIn("13800000002");
		QaState.Question q = QaState.question(10);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<UIScanPictureActivity> c = Robolectric.buildActivity(UIScanPictureActivity.class, new Intent()
				.putExtra("pictureUrl", q.img_url.get(0)).putExtra("audioUrl", q.audio_url)).setup();
		UIScanPictureActivity scan = c.get();
		Button play = scan.findViewById(R.id.scan_image_button_play_audio);
		waitFor(() -> scan.findViewById(R.id.scan_image_progressbar).getVisibility() == View.GONE);
		// The player is read once; the later checks rely on the screen reusing this same object.
		MediaPlayer player = ReflectionHelpers.getField(scan, "mediaPlayer");
		play.performClick();
		// Simulating the end of playback should reset the button to play without a tap.
		shadowOf(player).invokeCompletionListener();
		assertEquals(R.drawable.yyxq_play_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(R.drawable.yyxp_stop_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();

		// Registers an IOException for the data source the screen builds from the downloaded
		// audio, so the next play attempt fails to open it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(scan, ImageService.getAudioTest(q.audio_url)), new IOException("unreadable"));
		play.performClick();
		assertEquals(R.drawable.yyxq_play_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		assertFalse(player.isPlaying());

		c.pause().stop().destroy();
		// Destroying the screen must release the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}

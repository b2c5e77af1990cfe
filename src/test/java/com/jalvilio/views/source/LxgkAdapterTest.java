/*
 * Drives the offline list of the courses screen by planting interrupted downloads straight into
 * the app's databases and download folder. stopped writes the three records and the partial file
 * such a download leaves, offlineTab opens the tab and lays its rows out, and logged reads back
 * the download log. The tests check which rows play, how the state buttons switch, that a resume
 * fetches only the missing range and completes the stored bytes, and that deleting removes the
 * row, the file and the log entry.
 */
package com.jalvilio.views.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.jalvilio.R;
import com.jalvilio.utils.MoreCoinDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import testing.ServerTest;

/** The offline tab: finished videos play from their file, others resume, pause, wait or are deleted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LxgkAdapterTest extends ServerTest {

	/**
	 * Returns the on-disk form of a video: a copy whose first 8192 bytes are XORed with 0x40 and
	 * whose rest is unchanged. The input must be at least 8 KiB or the loop runs past the array
	 * end; the 12 KiB test media meet this.
	 */
	private static byte[] stored(byte[] plain) {
		byte[] b = plain.clone();
		for (int i = 0; i < 8 * 1024; i++) b[i] ^= 0x40;
		return b;
	}

	/** a download of album 1's video n that stopped after `done` bytes, as the app leaves it, now in `state` */
	private static void stopped(UIsourceActivity a, int n, String name, String state, int done) throws Exception {
		// File numbers are one-based and jishu is the zero-based index, so n = 1 gives
		// qa-album1-2.mp4, the row the first test reads as "第2集".
		String file = "qa-album1-" + (n + 1) + ".mp4", url = StubServer.MEDIA_HOST + file;
		// The first record is the full offline row, with zhuangtai "1" and jindu done out of a
		// daxiao of 12 KiB, in the database opened by name.
		SQLiteDatabase db = new MoreCoinDBHelper(a, "paipai.db", null, 2).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("album_url", "http://media.example/media/head.png");
		v.put("name", name);
		v.put("jishu", n);
		v.put("play_url", url);
		v.put("jindu", done);
		v.put("daxiao", 12 * 1024);
		v.put("zhuangtai", "1");
		v.put("downLoadPath", url);
		db.insert("liXianShiPin", null, v);
		db.close();
		// A second row keyed by play_url carries the state under test; a null state is stored as
		// SQL NULL, the case noStateYetIsNotPlayable relies on.
		db = new MoreCoinDBHelper(a, null).getWritableDatabase();
		v = new ContentValues();
		v.put("play_url", url);
		v.put("zhuangtai", state);
		db.insert("liXianShiPin", null, v);
		db.close();
		// The download log entry, one thread at offset done, is what a resume starts from: with
		// done = 6000 the second test expects the range bytes=6000-12287.
		db = new MoreCoinDBHelper(a).getWritableDatabase();
		v = new ContentValues();
		v.put("downpath", url);
		v.put("threadid", 0);
		v.put("downlength", done);
		db.insert("filedownlog", null, v);
		db.close();
		// The partial file holds the first done bytes of the stored form, so a resume that writes
		// the remaining bytes must yield exactly stored(media).
		SourceDetailTest.saved(file).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(SourceDetailTest.saved(file))) {
			out.write(Arrays.copyOf(stored(StubServer.media.get(file)), done));
		}
	}

	private static ListView offlineTab(UIsourceActivity a) {
		// Rows exist only after populateItems lays the ListView out; before that, getChildAt
		// returns null.
		a.findViewById(R.id.lxgk_radiobutton).performClick();
		ListView look = a.findViewById(R.id.pulldown_listview_look);
		shadowOf(look).populateItems();
		return look;
	}

	private static long logged(UIsourceActivity a, String url) {
		SQLiteDatabase db = new MoreCoinDBHelper(a).getReadableDatabase();
		long n = android.database.DatabaseUtils.queryNumEntries(db, "filedownlog", "downpath=?", new String[] { url });
		db.close();
		return n;
	}

	@Test
	public void finishedPlaysFromItsFile_unfinishedDoesNot_longPressDeletes() throws Exception {
		UIsourceActivity a = UIsourceActivityTest.courses("xiaoming@example.com");
		// A full download of album 0's first video supplies the finished row at position 0, next
		// to the stopped one at position 1.
		SourceDetailTest.downloadOnMobileData(SourceDetailTest.detail(a, 0), 0);
		waitFor(() -> ShadowToast.showedToast("下载成功"));
		stopped(a, 1, "一次函数", "2", 6000);

		ListView look = offlineTab(a);
		assertEquals(2, look.getChildCount());
		assertEquals("函数的概念", UIsourceActivityTest.text(look.getChildAt(0), R.id.lxgk_kc_name));
		assertEquals("第2集", UIsourceActivityTest.text(look.getChildAt(1), R.id.lxgk_kc_jishu));

		look.getChildAt(1).findViewById(R.id.lxgk_head_picture).performClick();
		assertEquals("下载未完成，不能观看", ShadowToast.getTextOfLatestToast());

		look.getChildAt(0).findViewById(R.id.lxgk_head_picture).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals("", play.getStringExtra("mark"));
		assertEquals(SourceDetailTest.saved("qa-album1-1.mp4").getPath(), play.getStringExtra("video_url"));
		VideoPlayActivity p = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
		// When playing from a file, the player must write the restored plain bytes to temp.mp4 and
		// give that path to the VideoView, so the copy must equal the server bytes, not the stored
		// ones.
		File temp = SourceDetailTest.saved("temp.mp4");
		waitFor(() -> temp.getPath().equals(shadowOf((VideoView) p.findViewById(R.id.videoplay_videoView)).getVideoPath()));
		assertArrayEquals(StubServer.media.get("qa-album1-1.mp4"), Files.readAllBytes(temp.toPath()));

		String url = StubServer.MEDIA_HOST + "qa-album1-2.mp4";
		// The long-press listener is called directly with position 1, the stopped video.
		// Confirming must drop the adapter entry, its partial file and its download log record.
		look.getOnItemLongClickListener().onItemLongClick(look, look.getChildAt(1), 1, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除本视频", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posts before the assertions
		// read its results.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, look.getAdapter().getCount());
		assertFalse(SourceDetailTest.saved("qa-album1-2.mp4").exists());
		assertEquals(0, logged(a, url));
	}

	@Test
	public void pausedResumesFromItsRecord_waitingCanBePaused() throws Exception {
		UIsourceActivity a = UIsourceActivityTest.courses("xiaoming@example.com");
		stopped(a, 1, "一次函数", "2", 6000);
		// State "2" gives a row with lxgk_zanting shown, and state "3" gives a row with
		// lxgk_dengdai shown.
		stopped(a, 2, "二次函数", "3", 3000);
		ListView look = offlineTab(a);
		View paused = look.getChildAt(0), waiting = look.getChildAt(1);
		assertEquals(View.VISIBLE, paused.findViewById(R.id.lxgk_zanting).getVisibility());
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.lxgk_dengdai).getVisibility());

		waiting.findViewById(R.id.lxgk_dengdai).performClick();
		assertEquals(View.GONE, waiting.findViewById(R.id.lxgk_dengdai).getVisibility());
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.lxgk_zanting).getVisibility());

		// Clearing the request log first makes get(1) below the second request for the file made
		// by this resume.
		StubServer.calls.clear();
		paused.findViewById(R.id.lxgk_zanting).performClick();
		assertEquals(View.VISIBLE, paused.findViewById(R.id.lxgk_zhuangtai).getVisibility());
		assertEquals(View.GONE, paused.findViewById(R.id.lxgk_zanting).getVisibility());
		waitFor(() -> ShadowToast.showedToast("下载成功"));
		// 6000 bytes were on disk and the file is 12288 bytes long, so the range runs from 6000 to
		// the last index, 12287.
		assertEquals("bytes=6000-12287", UIsourceActivityTest.calls("qa-album1-2.mp4").get(1).range);
		assertArrayEquals(stored(StubServer.media.get("qa-album1-2.mp4")),
				Files.readAllBytes(SourceDetailTest.saved("qa-album1-2.mp4").toPath()));
		shadowOf(look).populateItems();
		View done = look.getChildAt(0); // rows are inflated anew on each layout
		// 12288 bytes is about 0.0117 MB, shown to two places as "0.01M". A finished row hides
		// both its state view and its progress bar.
		assertEquals("0.01M", UIsourceActivityTest.text(done, R.id.lxkc_jindu));
		assertEquals(View.GONE, done.findViewById(R.id.lxgk_zhuangtai).getVisibility());
		assertEquals(View.GONE, done.findViewById(R.id.lxgk_pro_bar).getVisibility());
	}

	/** A row whose state was never written cannot be played yet. */
	@Test
	public void noStateYetIsNotPlayable() throws Exception {
		UIsourceActivity a = UIsourceActivityTest.courses("xiaoming@example.com");
		stopped(a, 1, "一次函数", null, 6000);
		offlineTab(a).getChildAt(0).findViewById(R.id.lxgk_head_picture).performClick();
		assertEquals("下载未完成，不能观看", ShadowToast.getTextOfLatestToast());
	}
}

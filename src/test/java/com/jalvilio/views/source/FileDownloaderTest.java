package com.jalvilio.views.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jalvilio.utils.MoreCoinDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import testing.ServerTest;

/** Offline copies: saved under the url's last segment, first 8 KiB XOR 0x40, resumed from filedownlog. */
public class FileDownloaderTest extends ServerTest {

	private static byte[] stored(byte[] plain) {
		byte[] b = plain.clone();
		for (int i = 0; i < 8 * 1024; i++) b[i] ^= 0x40;
		return b;
	}

	@Test
	public void downloadsWholeFileThenResumesFromTheLog() throws Exception {
		byte[] plain = new byte[20000];
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31);
		StubServer.media.put("q1-lesson.mp4", plain);
		String url = StubServer.MEDIA_HOST + "q1-lesson.mp4";
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DownLoad");
		File saved = new File(dir, "q1-lesson.mp4");
		List<Integer> sizes = new ArrayList<>();

		FileDownloader loader = new FileDownloader(RuntimeEnvironment.getApplication(), url, url, dir.getPath(), 1);
		loader.download(sizes::add);
		assertEquals(20000, loader.getFileSize());
		assertEquals(20000, (int) sizes.get(sizes.size() - 1));
		assertArrayEquals(stored(plain), Files.readAllBytes(saved.toPath()));

		// a paused download: 10000 bytes on disk and in filedownlog
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write(Arrays.copyOf(stored(plain), 10000));
		}
		SQLiteDatabase db = new MoreCoinDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues log = new ContentValues();
		log.put("downpath", url);
		log.put("threadid", 0);
		log.put("downlength", 10000);
		db.insert("filedownlog", null, log);
		db.close();
		sizes.clear();
		StubServer.calls.clear();

		new FileDownloader(RuntimeEnvironment.getApplication(), url, url, dir.getPath(), 1).download(sizes::add);
		assertEquals("bytes=10000-19999", StubServer.calls.get(StubServer.calls.size() - 1).range);
		assertEquals(20000, (int) sizes.get(sizes.size() - 1));
		assertArrayEquals(stored(plain), Files.readAllBytes(saved.toPath()));
	}
}

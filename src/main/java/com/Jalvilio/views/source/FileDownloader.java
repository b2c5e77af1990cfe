package com.jalvilio.views.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvilio.utils.MoreCoinDBHelper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 视频下载：按线程分段下载到 saveDir/地址最后一段，支持断点续传。
 * 每个线程已下载的长度记在 filedownlog 表（new MoreCoinDBHelper(context)，键 downpath = path），
 * 暂停（killThread）后再次 download 从记录处接着下。
 * 文件前 8*1024 字节与 0x40 异或后保存，VideoPlayActivity 播放本地文件前再异或还原。
 */
public class FileDownloader {
	private static final int ENCRYPT_LENGTH = 8 * 1024;
	private static final int KEY = 0x40;

	private Context context;
	/** 下载记录的键（播放地址） */
	private String path;
	/** 下载地址 */
	private String url;
	private File saveDir;
	private int threadNum;
	private int fileSize = 0;
	/** 各线程已下载的长度 */
	private int[] downLengths;
	private volatile boolean exit = false;

	public FileDownloader(Context context, String path, String url, String saveDir, int threadNum) {
		this.context = context;
		this.path = path;
		this.url = url;
		this.saveDir = new File(saveDir);
		this.threadNum = threadNum;
	}

	/** 文件总大小，开始下载后才有 */
	public int getFileSize() {
		return fileSize;
	}

	/** 停止下载，已下载的长度留在 filedownlog 中 */
	public void killThread() {
		exit = true;
	}

	/**
	 * 下载，直到完成或被 killThread 停止；下载中不断以已下载的总长度回调 listener，
	 * 完成时最后一次回调的值等于 getFileSize()
	 */
	public void download(DownloadProgressListener listener) throws Exception {
		HttpURLConnection conn = open(url);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new Exception("下载失败：" + conn.getResponseCode() + " " + url);
		}
		fileSize = conn.getContentLength();
		conn.disconnect();
		if (fileSize <= 0) {
			throw new Exception("未知的文件大小：" + url);
		}
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		File saveFile = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));

		downLengths = new int[threadNum];
		int[] logged = readLog();
		// 文件还在、记录的线程数相同时才接着下，否则从头下
		if (logged != null && logged.length == threadNum && saveFile.exists()) {
			downLengths = logged;
		} else {
			deleteLog();
		}
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		raf.setLength(fileSize);
		raf.close();

		int block = (fileSize + threadNum - 1) / threadNum;
		DownloadThread[] threads = new DownloadThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			int start = i * block;
			int end = Math.min(start + block, fileSize) - 1;
			threads[i] = new DownloadThread(i, saveFile, start, end);
			threads[i].start();
		}

		while (isAlive(threads)) {
			Thread.sleep(500);
			int downloaded = downloadSize();
			if (downloaded < fileSize) {
				writeLog();
				listener.onDownloadSize(downloaded);
			}
		}
		int downloaded = downloadSize();
		if (downloaded == fileSize) {
			deleteLog();
		} else {
			writeLog();
		}
		listener.onDownloadSize(downloaded);
		for (DownloadThread thread : threads) {
			if (thread.error != null) {
				throw thread.error;
			}
		}
	}

	private static boolean isAlive(Thread[] threads) {
		for (Thread thread : threads) {
			if (thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private synchronized int downloadSize() {
		int sum = 0;
		for (int length : downLengths) {
			sum += length;
		}
		return sum;
	}

	private synchronized void append(int threadId, int length) {
		downLengths[threadId] += length;
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return conn;
	}

	/** 读出 path 的各线程已下载长度，没有记录时返回 null */
	private int[] readLog() {
		SQLiteDatabase db = new MoreCoinDBHelper(context).getReadableDatabase();
		Cursor cursor = db.query("filedownlog", new String[] { "threadid", "downlength" },
				"downpath=?", new String[] { path }, null, null, "threadid");
		int[] lengths = null;
		if (cursor.getCount() > 0) {
			lengths = new int[cursor.getCount()];
			while (cursor.moveToNext()) {
				lengths[cursor.getInt(0)] = cursor.getInt(1);
			}
		}
		cursor.close();
		db.close();
		return lengths;
	}

	private synchronized void writeLog() {
		SQLiteDatabase db = new MoreCoinDBHelper(context).getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("filedownlog", "downpath=?", new String[] { path });
			for (int i = 0; i < downLengths.length; i++) {
				ContentValues values = new ContentValues();
				values.put("downpath", path);
				values.put("threadid", i);
				values.put("downlength", downLengths[i]);
				db.insert("filedownlog", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	private void deleteLog() {
		SQLiteDatabase db = new MoreCoinDBHelper(context).getWritableDatabase();
		db.delete("filedownlog", "downpath=?", new String[] { path });
		db.close();
	}

	/**
	 * 下载 [start, end] 一段中还没下的部分
	 */
	private class DownloadThread extends Thread {
		private int threadId;
		private File saveFile;
		private int start;
		private int end;
		Exception error;

		DownloadThread(int threadId, File saveFile, int start, int end) {
			this.threadId = threadId;
			this.saveFile = saveFile;
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			int from = start + downLengths[threadId];
			if (from > end) {
				return;
			}
			try {
				HttpURLConnection conn = open(url);
				conn.setRequestProperty("Range", "bytes=" + from + "-" + end);
				int code = conn.getResponseCode();
				InputStream in = conn.getInputStream();
				// 服务器不支持分段时只能从文件开头接收
				if (code != HttpURLConnection.HTTP_PARTIAL && from != 0) {
					in.close();
					conn.disconnect();
					throw new Exception("服务器不支持断点续传：" + url);
				}
				RandomAccessFile raf = new RandomAccessFile(saveFile, "rwd");
				raf.seek(from);
				byte[] buffer = new byte[8 * 1024];
				int position = from;
				int n;
				while (!exit && position <= end && (n = in.read(buffer, 0, Math.min(buffer.length, end - position + 1))) != -1) {
					for (int i = 0; i < n && position + i < ENCRYPT_LENGTH; i++) {
						buffer[i] ^= KEY;
					}
					raf.write(buffer, 0, n);
					position += n;
					append(threadId, n);
				}
				raf.close();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
				error = e;
			}
		}
	}
}

/*
 * Records microphone audio to one fixed 3GP file and plays it back, with all state held in static
 * fields shared by every caller. startRecord starts the recorder and a timer thread that counts
 * recordLength in seconds and calls stopRecord itself at 60. stopRecord ends the timer and
 * releases the recorder. playCurrRecord then plays recordFile until stopPlaying releases the
 * player.
 */
package com.jalvilio.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class SoundUtil {
	private static MediaRecorder mediaRecorder = null;
	private static MediaPlayer mediaPlayer = null;

	public static File recordFile;
	public static int recordLength;
	private static MyThread myThread = null;
	public static String recordFile_path = null;

	public static void startRecord() throws IllegalStateException, IOException {
		recordFile_path = Environment.getExternalStorageDirectory()
				+ File.separator + "weikepaipai_cache";
		// No separator is added here, so the file is weikepaipai_cacherecord.3gp directly in the
		// external storage root, and each recording overwrites the previous one.
		recordFile_path = recordFile_path + "record.3gp";
		recordFile = new File(recordFile_path);
		if (!recordFile.getParentFile().exists()) {
			recordFile.getParentFile().mkdirs();
		}
		mediaRecorder = new MediaRecorder();
		// MediaRecorder needs this order: audio source, output format, encoder and output file,
		// then prepare before start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(recordFile.getPath());
		mediaRecorder.prepare();
		mediaRecorder.start();
		myThread = new MyThread();
		myThread.start();
	}
	/**
	 * 停止录音
	 */
	public static void stopRecord() {
		if (myThread != null) {
			myThread.flag = false;
		}
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}

	}

	/**
	 * 播放当前录音
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public static void playCurrRecord() throws IllegalStateException,
			IOException {
		if (recordFile != null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(recordFile.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
	}

	/**
	 * 停止播放
	 */
	public static void stopPlaying() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * 删除当前录音文件
	 */
	public static void deleteRecord() {
		// Throws NullPointerException when recordFile is null, for example after an earlier
		// delete.
		recordFile.delete();
		recordFile = null;
	}
	// 录音计时，满60秒自动停止录音
	private static class MyThread extends Thread {
		boolean flag = true;
		@Override
		public void run() {
			recordLength = 0;
			while (flag) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				recordLength++;
				// After 60 one-second ticks, the thread clears its own flag and calls stopRecord
				// from this background thread, which caps a recording at about 60 seconds.
				if (recordLength >= 60) {
					flag = false;
					stopRecord();
				}
			}

		}

	}

}

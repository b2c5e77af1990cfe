/*
 * Records a voice clip from the microphone into one fixed file on external storage. Recording
 * starts as soon as the window's views are found. It stops on the stop button, on any touch that
 * reaches the activity, after 60 timer ticks, or on pause. A daemon Timer posts a message every
 * second to the main-thread handler, which counts seconds in count, and stopRecording copies that
 * into total. The result always uses result code 100 and carries the "a" flag, the seconds as "c"
 * and the path as "audio_data".
 */
package com.jalvilio.views.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvilio.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UISelectPopupWindow extends Activity implements View.OnClickListener {
	private LinearLayout layout = null;
	private Button tw_voice_button = null;
	private ImageView tw_voice_imageView = null;

	private android.graphics.drawable.AnimationDrawable animation;

	// 录音相关
	private static final String LOG_TAG = "AudioTest";
	/**
	 * Static, so every instance points at the same audio.3gp and each recording overwrites the
	 * last one.
	 */
	private static String mFileName = null;
	public static File file = null;// 录制语音文件

	private MediaRecorder mRecorder = null;

	private boolean isChange = true;// 点击时改变的状态
	private int total = 0;// 保存录制的时间秒数

	// 计时相关
	Timer timer = null;
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				count++;
				// The 60th tick, about a minute after start, stops recording but leaves the window
				// open. A later close still returns total 60.
				if (count >= 60) {
					Toast.makeText(UISelectPopupWindow.this, "时间到了", Toast.LENGTH_SHORT).show();
					stopRecording();
				}
				Log.i("计时", String.valueOf(count));
				break;
			}
		}
	};
	int count = 0;
	/**
	 * Each instance owns its own task, since a TimerTask can be scheduled only once.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	/**
	 * Runs before onCreate, so it can only log. It leaves file null when storage is not mounted,
	 * and startRecording then closes the window.
	 */
	public UISelectPopupWindow() {

		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

			Log.i(LOG_TAG, "not found sdcard");

			// No context yet to show a toast: startRecording says so once the window is up.
			return;
		}

		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "jalvilio_Audio" + File.separator;
		// 创建文件
		File dir = new File(mFileName);

		mFileName += "audio.3gp";
		file = new File(mFileName);

		// mkdir creates only the last directory level. The file is then created if absent.
		if (!dir.exists()) {
			dir.mkdir();
		}
		try {
			if (!file.exists()) {
				// 创建音频文件
				file.createNewFile();
			}
		} catch (IOException e) {
			Log.i(LOG_TAG, "createFile is error");

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.views_lgl_popupwindow);
		findViewById();
	}

	private void findViewById() {
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		layout.setOnClickListener(this);
		tw_voice_button = (Button) findViewById(R.id.tw_voice_textiew);
		tw_voice_button.setOnClickListener(this);
		tw_voice_imageView = (ImageView) findViewById(R.id.tw_voice_button);

		animation = (AnimationDrawable) tw_voice_imageView.getBackground();

		// Recording starts during onCreate, with no user action.
		startRecording();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.pop_layout:
			showToast(this.getApplicationContext(), "点击窗口外部关闭窗口");
			break;

		case R.id.tw_voice_textiew:

			stopRecording();

			Intent intent = new Intent();
			// isChange is never set false in this class, so the caller always shows the play
			// control.
			intent.putExtra("a", this.isChange);
			intent.putExtra("c", this.total);
			intent.putExtra("audio_data", mFileName);

			// 设置返回数据
			this.setResult(100, intent);

			// 关闭Activity
			this.finish();

			break;

		default:
			break;
		}
	}

	/**
	 * Any touch that reaches the activity and not a child view ends the recording with the same
	 * result as the stop button.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		stopRecording();

		Intent intent = new Intent();
		intent.putExtra("a", this.isChange);
		intent.putExtra("c", this.total);

		intent.putExtra("audio_data", mFileName);

		this.setResult(100, intent);
		// 关闭Activity
		this.finish();
		return true;
	}

	/**
	 * 开始录音
	 */
	private void startRecording() {
		// Closes with no result when the constructor found no storage.
		if (file == null) {
			showToast(this, "没有检测到存储卡");
			finish();
			return;
		}
		mRecorder = new MediaRecorder();

		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		mRecorder.setOutputFile(file.getPath());

		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {

			mRecorder.prepare();

		} catch (IOException e) {
			Log.e(LOG_TAG, "prepare() failed");
			// start() would throw on an unprepared recorder: free it and close without a recording.
			mRecorder.release();
			mRecorder = null;
			showToast(this, "录音失败");
			finish();
			return;
		}

		mRecorder.start();

		// 计时器开始计时
		timer = new Timer(true);
		// The first tick comes after one second, so a clip stopped sooner reports 0 seconds.
		timer.schedule(task, 1000, 1000);

		Log.i("计时器开始", String.valueOf(count));

	}

	/**
	 * 停止录音
	 */
	private void stopRecording() {

		// The null check makes repeat calls harmless. The 60-second stop, the button and onPause
		// may all call this, but only the first acts.
		if (mRecorder != null) {

			mRecorder.stop();

			total = count;

			timer.cancel();
			Log.i("计时器结束", String.valueOf(total));

			mRecorder.release();
			mRecorder = null;

			animation.stop();
		}
	}

	// 当activity中断时停止录音
	@Override
	protected void onPause() {
		super.onPause();
		if (mRecorder != null) {
			stopRecording();
		}
	}

	// toast
	private Toast toast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text of the one showing instead of queueing
	 * behind it.
	 */
	private void showToast(Context context, String msgContent) {

		if (toast == null) {
			toast = Toast.makeText(context, msgContent, Toast.LENGTH_LONG);
		} else {
			toast.setText(msgContent);
		}

		toast.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Restarts the animation on every focus change, gaining or losing. stopRecording stops it
		// once recording ends.
		animation.start();
		super.onWindowFocusChanged(hasFocus);
	}
}

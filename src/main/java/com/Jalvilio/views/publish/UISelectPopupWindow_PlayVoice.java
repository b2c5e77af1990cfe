/*
 * Plays a recorded voice file in a popup-style activity and lets the user delete it. The file is
 * taken once from UISelectPopupWindow.file when the views are looked up in onCreate. onResume
 * builds a fresh MediaPlayer and starts it, and onPause stops and releases it, so each return to
 * the front replays from the beginning. The background AnimationDrawable starts on every window
 * focus change and stops when playback completes. The button deletes the file and returns result
 * code 200, while a touch that no child view consumes just finishes.
 */
package com.jalvilio.views.publish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jalvilio.R;

import java.io.File;

public class UISelectPopupWindow_PlayVoice extends Activity implements
		View.OnClickListener {

	private final static String Log_TAG = "PlayVoice";
	private Button tw_playvoice_textiew = null;
	private ImageView imageView = null;
	private AnimationDrawable anim;
	/**
	 * Never changed here, so the "b" extra returned to the caller is always true.
	 */
	private boolean isDel = true;
	private MediaPlayer mPlayer = null;
	private File voiceFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.views_lgl_popupwindow_playvoice);
		this.findViewById();

	}

	private void findViewById() {
		tw_playvoice_textiew = (Button) findViewById(R.id.tw_playvoice_textiew);
		imageView = (ImageView) findViewById(R.id.tw_playvoice_button);
		// The layout must give this view an AnimationDrawable background, or the cast throws.
		anim = (AnimationDrawable) imageView.getBackground();
		tw_playvoice_textiew.setOnClickListener(this);
		voiceFile = UISelectPopupWindow.file;

	}

	// start playback whenever the activity comes to the front
	@Override
	protected void onResume() {
		super.onResume();
		startPlaying();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tw_playvoice_textiew:
			deleteFile(voiceFile);
			Intent intent = new Intent();
			intent.putExtra("b", isDel);
			this.setResult(200, intent);
			finish();
			break;
		default:

			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	private void startPlaying() {

		mPlayer = new MediaPlayer();

		try {

			// A null voiceFile or a bad path throws inside this try, so playback is skipped and
			// only logged.
			mPlayer.setDataSource(voiceFile.getAbsolutePath());

			mPlayer.prepare();

			mPlayer.start();

		} catch (Exception e) {
			Log.i(Log_TAG, "播放录音文件的MediaPlayer的prepare方法出现异常.");

		}

		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					anim.stop();
				}
			});
		}
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			// Clearing the reference makes a second onPause a no-op instead of touching a released
			// player.
			mPlayer = null;
		}

	}

	private void deleteFile(File delFile) {
		if (delFile.exists()) {
			delFile.delete();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlaying();

	}

	public void onWindowFocusChanged(boolean hasFocus) {
		anim.start();
		super.onWindowFocusChanged(hasFocus);
	}

}

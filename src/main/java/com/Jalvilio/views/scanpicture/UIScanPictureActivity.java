/*
 * Full-screen viewer that loads a picture and an optional audio clip named in the launching
 * intent, shows the picture in a ComplexImageView and plays the clip on request. Each onResume
 * starts a MyPictureAudioTask, which decodes the bitmap and resolves the audio Uri off the main
 * thread, then hands the bitmap to the view and wires up the play button. The other listeners are
 * attached in onResume, and onPause detaches all but the rotate button's. The single MediaPlayer
 * lives from onCreate to onDestroy.
 */
package com.jalvilio.views.scanpicture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.utils.ImageService;

import java.io.File;
import java.io.IOException;

public class UIScanPictureActivity extends Activity implements
		View.OnClickListener {

	private Button buttonPlayAudio;
	private Button buttonBack;
	private Button buttonTanslate;
	private ComplexImageView complexImageView;
	private ProgressBar progressBar;

	private Bitmap bitmap;
	
	private Uri audiouri;// 录音的Uri
	private File audioFile;
	private MediaPlayer mediaPlayer;
	private int duration;// 语音的时长

	private String pictureUrl;
	private String audioUrl;
	/**
	 * True while the clip plays; it picks the play button's icon and whether a click stops or
	 * starts playback.
	 */
	private boolean flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_scan_image);

		findViews();// 初始化控件

		Intent intent = getIntent();
		// getExtras() must be non-null; an empty or missing pictureUrl is only logged, and the
		// activity carries on.
		pictureUrl = intent.getExtras().getString("pictureUrl");
		audioUrl = intent.getExtras().getString("audioUrl");
		if (pictureUrl == null || "".equals(pictureUrl)) {
			Log.i("error", "图片的url为空，不能启动activity");
		}

		mediaPlayer = new MediaPlayer();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task runs on every resume, so returning to the activity reloads the picture and
		// audio.
		new MyPictureAudioTask().execute();
		buttonTanslate.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
		complexImageView.setOnClickListener(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		buttonBack.setOnClickListener(null);
		buttonPlayAudio.setOnClickListener(null);
		complexImageView.setOnClickListener(null);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The one player is created in onCreate and reused for every play, so it is released only
		// here.
		mediaPlayer.stop();
		mediaPlayer.release();
	}

	private void findViews() {
		buttonTanslate = (Button) findViewById(R.id.translate);
		buttonBack = (Button) findViewById(R.id.scan_image_button_back);
		buttonPlayAudio = (Button) findViewById(R.id.scan_image_button_play_audio);
		complexImageView = (ComplexImageView) findViewById(R.id.scan_image_dragimageview);
		progressBar = (ProgressBar) findViewById(R.id.scan_image_progressbar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_image_button_back:
			this.finish();
			break;
		case R.id.scan_image_button_play_audio:
			if (flag == true) {
				buttonPlayAudio.setBackgroundResource(R.drawable.yyxq_play_btn);
				flag = false;
				if (mediaPlayer != null) 
					mediaPlayer.stop();
				break;
			} else if (flag == false) {
				buttonPlayAudio.setBackgroundResource(R.drawable.yyxp_stop_btn);
				flag = true;
				try {
					// reset lets the same player be reused after an earlier play or stop; prepare
					// runs synchronously on the main thread.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(UIScanPictureActivity.this,
							audiouri);
					mediaPlayer.prepare();
					// Whole seconds, at least 1, shown as the button text; e.g. 800 ms gives 0,
					// shown as 1.
					duration = mediaPlayer.getDuration() / 1000;
					if (duration == 0) {
						duration = 1;
					}
					buttonPlayAudio.setText(String.valueOf(duration));
				} catch (IllegalStateException e) {
					e.printStackTrace();
					// A failed start puts the flag and icon back to the stopped state.
					flag = false;
					buttonPlayAudio.setBackgroundResource(R.drawable.yyxq_play_btn);
					break;
				} catch (IOException e) {
					e.printStackTrace();
					flag = false;
					buttonPlayAudio.setBackgroundResource(R.drawable.yyxq_play_btn);
					break;
				}
				mediaPlayer.start();
				// On natural end the button returns to its play icon, so the next click starts
				// again.
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								flag = false;
								buttonPlayAudio
										.setBackgroundResource(R.drawable.yyxq_play_btn);
							}
						});

			}
			break;
		case R.id.translate:
			// The button with id translate turns the picture 90 degrees.
			complexImageView.rotateDisplayBitmap();
			break;

		}
	}

	private final class MyPictureAudioTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			progressBar.setVisibility(View.VISIBLE);
			// Play stays disabled until the audio Uri has been resolved and onPostExecute
			// re-enables it.
			buttonPlayAudio.setClickable(false);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// An empty pictureUrl falls back to a bundled drawable; a null one throws, is
				// caught below, and leaves bitmap and audiouri as they were.
				if (pictureUrl.equals("")) {
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_voice);
				} else {
					Uri pictureUri = ImageService.getImageTest(pictureUrl);
					bitmap = MediaStore.Images.Media.getBitmap(
							getContentResolver(), pictureUri);
				}

				audiouri = ImageService.getAudioTest(audioUrl);

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Failures are only printed; the result is unused, and onPostExecute works from
			// whatever bitmap and audiouri hold.
			return 0;
		}

		protected void onPostExecute(Integer result) {

			// 音频为空则隐藏 播放的 按钮
			if (audiouri == null || audiouri.equals("")) {
				// Without an audio Uri the play button is hidden, though its listener is still
				// attached below.
				buttonPlayAudio.setVisibility(View.GONE);
			}
			buttonPlayAudio.setOnClickListener(UIScanPictureActivity.this);
			buttonPlayAudio.setClickable(true);
			progressBar.setVisibility(View.GONE);
			complexImageView.setImageBitmap(bitmap);

		}

	}

}

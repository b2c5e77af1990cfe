/*
 * Collects an answer to a question as text, an optional voice clip and an optional photo, then
 * hands them back to the caller as a result Bundle. onCreate binds the views and reads the
 * question id and token from the launching Intent. A tap on the voice button starts a
 * MediaRecorder, and a Timer posts to the Handler once a second to count its length; stopRecord
 * ends it by hand or at 60 counts. The camera writes image.jpg, and onActivityResult turns it into
 * a thumbnail plus a saved JPEG held in photoFile. The send button packs token, id, text, photo
 * and audio file into the result and finishes; file, mRecorder, mPlayer, count and total carry
 * state between these steps.
 */
package com.jalvilio.views.questiondetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.utils.SoundUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UIPopWindowAnswerQuestionActivity extends Activity implements
		View.OnClickListener {
	/**
	 * 这个activity分为两个部分 1.信息输入显示框（EditText）2.各种功能选择按钮（Button) 后者主要包括：录音按钮，
	 * 照相按钮和语音播放按钮。录音时长最多60秒，录音完成后可以播放或删除语音。
	 */
	private ImageButton imgButtonPhoto = null;
	private ImageButton imgButtonVoice = null;
	private ImageButton imgButtonSend = null;
	private EditText editTextContent = null;
	private RelativeLayout layoutLy = null; // 听录层
	private LinearLayout popLinearLayout = null;
	private RelativeLayout layoutSc = null;
	private TextView textViewLength = null;

	private AnimationDrawable input_anim = null;
	private AnimationDrawable play_anim = null;
	// 结束录音的button
	private Button buttonWWCL = null;
	// 删除语音的button
	private Button buttonSC = null;

	private ImageView input_iv = null;
	private ImageView play_iv = null;
	private InputMethodManager inputMethodManager = null;

	private boolean isSoftInputVisible = true;
	private boolean isLy = false;
	/**
	 * Toggled by taps on textViewLength: false means the next tap plays the clip, true means it
	 * returns to text input.
	 */
	private boolean isBFShow = false;

	/**
	 * initViews finishes the activity if the id read from the extras is -1 or the token is null.
	 */
	private long id = -1;// 记录问题id
	private String token = null;

	private Toast toast = null;

	/**
	 * Seconds counted in the current recording; startRecord resets it to 0 and only the Handler
	 * increments it, on the main thread.
	 */
	private int count = 0;
	private Timer timer = null;

	File photoFile = null;

	/**
	 * The TimerTask runs on the timer's own thread and cannot touch views, so it posts what=1 here
	 * and stopRecord runs on the thread that owns the views. Example: on the 60th tick count
	 * becomes 60, the toast shows and recording stops with total = 60.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				count++;
				if (count >= 60) {
					Toast.makeText(UIPopWindowAnswerQuestionActivity.this,
							"时间到了", Toast.LENGTH_SHORT).show();
					stopRecord();
				}
				Log.i("计时", String.valueOf(count));
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_popwindow_answer);
		findViews();
		// The casts need the layout to give both ImageViews AnimationDrawable backgrounds, or a
		// ClassCastException is thrown here.
		input_anim = (AnimationDrawable) input_iv.getBackground();
		play_anim = (AnimationDrawable) play_iv.getBackground();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
	}

	private void findViews() {
		buttonWWCL = (Button) findViewById(R.id.answer_button_wwcl);
		buttonSC = (Button) findViewById(R.id.answer_button_sc);
		imgButtonPhoto = (ImageButton) findViewById(R.id.answer_imgbutton_photo);
		imgButtonVoice = (ImageButton) findViewById(R.id.answer_imgbutton_voice);
		imgButtonSend = (ImageButton) findViewById(R.id.answer_imgbutton_send);
		editTextContent = (EditText) findViewById(R.id.answer_edittext_reply);
		layoutLy = (RelativeLayout) findViewById(R.id.answer_relativelayout_ly);
		layoutSc = (RelativeLayout) findViewById(R.id.answer_relativelayout_sc);
		popLinearLayout = (LinearLayout) findViewById(R.id.answer_linearlayout_pop_layout);
		textViewLength = (TextView) findViewById(R.id.answer_textview_length);
		input_iv = (ImageView) findViewById(R.id.input_voice_iv);
		play_iv = (ImageView) findViewById(R.id.play_voice_iv);

	}

	private void initViews() {
		imgButtonPhoto.setOnClickListener(this);
		imgButtonVoice.setOnClickListener(this);
		imgButtonSend.setOnClickListener(this);
		popLinearLayout.setOnClickListener(this);
		textViewLength.setOnClickListener(this);
		buttonWWCL.setOnClickListener(this);
		buttonSC.setOnClickListener(this);
		Intent intent = getIntent();
		// The caller must start this activity with extras, since getExtras() is dereferenced
		// directly.
		id = intent.getExtras().getLong("id");
		token = intent.getExtras().getString("token");
		if (id == -1 || token == null) {
			Log.i("error", "没有获取到问题id或者token:id=" + id + " token=" + token);
			// finish() only ends the activity after onCreate returns; initViews still completes.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any file left in SoundUtil's static recordFile is deleted and the reference cleared each
		// time this screen comes to the front.
		if (SoundUtil.recordFile != null && SoundUtil.recordFile.exists()) {
			SoundUtil.recordFile.delete();
			SoundUtil.recordFile = null;
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the last player made by a play tap.
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch reaching the activity itself ends any recording, then closes the screen without
		// returning a result.
		stopRecord();
		finish();
		return true;
	}

	/**
	 * One of three panel states, with showDeleteView and showSoftInput; TYPE_NULL keeps the
	 * EditText from raising the keyboard while a panel is up, and showSoftInput restores
	 * TYPE_CLASS_TEXT.
	 */
	private void showRecordView() {
		inputMethodManager.hideSoftInputFromWindow(
				editTextContent.getWindowToken(), 0);
		layoutLy.setVisibility(LinearLayout.VISIBLE);
		layoutSc.setVisibility(LinearLayout.GONE);
		editTextContent.setInputType(InputType.TYPE_NULL);
	}

	private void showDeleteView() {
		inputMethodManager.hideSoftInputFromWindow(
				editTextContent.getWindowToken(), 0);
		layoutSc.setVisibility(LinearLayout.VISIBLE);
		layoutLy.setVisibility(LinearLayout.GONE);
		editTextContent.setInputType(InputType.TYPE_NULL);
	}

	private void showSoftInput() {
		layoutLy.setVisibility(LinearLayout.GONE);
		layoutSc.setVisibility(LinearLayout.GONE);
		inputMethodManager.showSoftInput(editTextContent, 0);
		editTextContent.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * file is the current clip, or null after a failed prepare or a delete; send attaches it only
	 * when non-null. total is the whole-second length of the last finished recording.
	 */
	private String mFileName;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private File file;
	private int total;

	private void startRecord() {
		// 开始录音

		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			showToast(this, "没有检测到存储卡");
			return;
		}
		// Every recording goes to the same jalvilio_Audio/audio.3gp, so a new one overwrites the
		// last.
		mFileName = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// 创建音频文件路径
		mFileName += File.separator + "jalvilio_Audio" + File.separator;
		// mkdir creates only this last folder, directly under the storage root.
		File dir = new File(mFileName);
		mFileName += "audio.3gp";
		file = new File(mFileName);
		if (!dir.exists()) {
			dir.mkdir();
		}
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
		}

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(file.getPath());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			// On failure the animation and record panel started by onClick are undone here.
			mRecorder.prepare();
		} catch (IOException e) {
			// Without a prepared recorder start() would throw: release it and go back to text input.
			mRecorder.release();
			mRecorder = null;
			file = null;
			input_anim.stop();
			showSoftInput();
			showToast(this, "录音失败");
			return;
		}
		mRecorder.start();
		// The first tick comes after one second, so count equals whole seconds recorded;
		// Timer(true) uses a daemon thread.
		count = 0;
		timer = new Timer(true);
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);

			}
		};
		timer.schedule(task, 1000, 1000); // 延时1000ms后执行，1000ms执行一次
		Log.i("计时器开始", String.valueOf(count));
	}

	private void stopRecord() {
		// Only a running recording is stopped; total is copied from count before the timer is
		// cancelled so no later tick changes it.
		if (mRecorder != null) {
			mRecorder.stop();
			total = count;
			timer.cancel();
			timer = null;
			Log.i("计时器结束", String.valueOf(total));
			mRecorder.release();
			mRecorder = null;
		}
		// Runs even when nothing was recording, so the label then shows the previous total, 0 at
		// first; with total 12 it reads 12''.
		imgButtonVoice.setVisibility(Button.GONE);
		textViewLength.setVisibility(Button.VISIBLE);
		textViewLength.setText(total + "''");

	}

	// 处理相机拍照的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the camera launch in onClick. The
		// camera wrote the full-size picture to image.jpg through EXTRA_OUTPUT.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Bitmap bm = BitmapFactory.decodeFile(Environment
					.getExternalStorageDirectory() + "/image.jpg");
			Bitmap source = bm;
			// Integer division: a 3000x2000 picture becomes 1000x666. The full-size source is
			// recycled once the scaled copy exists.
			bm = zoomBitmap(bm, bm.getWidth() / 3, bm.getHeight() / 3);
			source.recycle();
			// Center-cropped to 30 wide by 50 tall for the photo button.
			Bitmap bitmap = ThumbnailUtils.extractThumbnail(bm, 30, 50);
			imgButtonPhoto.setImageBitmap(bitmap);
			// 创建文件夹
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String sdcardDir = Environment.getExternalStorageDirectory()
						.toString();
				DateFormat df = new DateFormat();
				// The file name comes from month, day, hour, minute and second, so each capture
				// gets its own file in MyWeiBo.
				String filename = df.format("MMdd_hhmmss",
						Calendar.getInstance(Locale.CHINA))
						+ ".jpg";
				File myFile = new File(sdcardDir + File.separator + "MyWeiBo"
						+ File.separator);
				myFile.mkdirs();
				String fullname = sdcardDir + File.separator + "MyWeiBo"
						+ File.separator + filename;

				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(fullname));
					bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.flush();
					// photoFile is set only after compress and flush succeed, so send attaches the
					// photo only when this write completed.
					photoFile = new File(fullname);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		Bundle bundle = null;
		Intent openCameraIntent = null;
		// 打开相机
		Uri uri = null;
		switch (view.getId()) {
		case R.id.answer_linearlayout_pop_layout:
			// Tapping the surrounding layout stops playback.
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
			}
			break;
		case R.id.answer_imgbutton_voice:
			// Animation and panel are shown before recording starts; startRecord reverts both if
			// storage is missing or prepare fails.
			input_anim.start();
			showRecordView();
			startRecord();
			break;
		case R.id.answer_textview_length:
			if (!isBFShow) {
				play_anim.start();
				showDeleteView();
				// The player of the previous play is freed before a new one is made.
				if (mPlayer != null) {
					mPlayer.release();
				}
				// Playback errors are swallowed; the completion listener stops the play animation
				// when the clip ends.
				mPlayer = new MediaPlayer();
				try {
					mPlayer.setDataSource(file.getAbsolutePath());
					mPlayer.prepare();
					mPlayer.start();
				} catch (Exception e) {
				}
				if (mPlayer != null) {
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							play_anim.stop();
						}
					});
				}
				isBFShow = true;
			} else {
				showSoftInput();
				isBFShow = false;
			}

			break;
		case R.id.answer_imgbutton_photo:
			// The camera writes the full-size picture to image.jpg at the storage root; request
			// code 0 is what onActivityResult matches.
			openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			uri = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "image.jpg"));
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(openCameraIntent, 0);
			break;
		case R.id.answer_imgbutton_send:
			// 提交信息，把回复数据作为结果返回
			// A recording still running is finished first, so the mic is freed and the file complete.
			stopRecord();
			intent = new Intent();
			bundle = new Bundle();
			// The id travels as a string; the caller reads all values from the "bundle" extra.
			bundle.putString("token", token);
			bundle.putString("replyto_question", String.valueOf(id));
			String strDetail = editTextContent.getText().toString();

			if (strDetail != null && !"".equals(strDetail)) {
				// Text goes in only when non-empty, the photo only when its file exists, the audio
				// whenever file is non-null.
				bundle.putSerializable("detail", strDetail);
			}
			if (photoFile != null && photoFile.exists()) {
				bundle.putSerializable("img_data", photoFile);
			}
			if (file != null) {
				bundle.putSerializable("audio_data", file);
			}
			intent.putExtra("bundle", bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case R.id.answer_button_wwcl:
			// Ends recording from the panel button: animation off, recorder stopped, length label
			// shown, keyboard back.
			input_anim.stop();
			stopRecord();
			showSoftInput();
			break;
		case R.id.answer_button_sc:
			// Deletes the clip and restores the voice button in place of the length label.
			file.delete();
			file = null;
			imgButtonVoice.setVisibility(Button.VISIBLE);
			textViewLength.setVisibility(Button.GONE);
			showSoftInput();
			break;

		}
	}

	// 对图片进行处理
	private Bitmap zoomBitmap(Bitmap bm, int w, int h) {
		// Scales by w/width and h/height separately, so the aspect ratio changes unless both
		// match; 900x600 to 300x200 gives 1/3 each. The true flag filters the scaled pixels.
		Bitmap newbmp = null;
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);
		newbmp = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbmp;
	}

	private void showToast(Context context, String msgContent) {
		// One Toast is reused so a new message replaces the one showing instead of queuing behind
		// it; the first call fixes its context and LENGTH_LONG.
		if (toast == null) {
			toast = Toast.makeText(context, msgContent, Toast.LENGTH_LONG);
		} else {
			toast.setText(msgContent);
		}
		toast.show();
	}

}

package com.cyvanix.videoplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.manager.LessonManager;


/**
 * 课件播放：播放 playingUri 指向的本地课件（EastStudy.PLAYING_LESSON_ID 为其课时），
 * 离开时把本次听课写入听课记录（record），收藏按钮标记课时的 favor。
 */
public class VideoPlayerActivity extends Activity {
	private VideoView mVideoView;
	private SeekBar mSeekBar;
	private TextView mHasPlayed;
	private TextView mDuration;
	private View mFav;
	private View mPlay;
	private DBHelper helper;
	private int mLessonId;
	private String mName;
	// 本次开始播放的时刻，暂停时为 0
	private long mStart;
	// 本次累计的听课时长（毫秒）
	private long mListened;
	private Handler mHandler = new Handler();

	private Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			int pos = mVideoView.getCurrentPosition();
			mHasPlayed.setText(format(pos));
			mSeekBar.setProgress(pos);
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.lesson_player);
		SysApplication.getInstance().addActivity(this);
		helper = new DBHelper(this);

		String uri = getIntent().getStringExtra(EastStudy.PLAYING_URI);
		mLessonId = EastStudy.PLAYING_LESSON_ID;
		Lesson lesson = new LessonManager(this).get(mLessonId);
		mName = lesson.getName();
		((TextView) findViewById(R.id.lesson_name)).setText(mName);

		mHasPlayed = (TextView) findViewById(R.id.has_played);
		mDuration = (TextView) findViewById(R.id.duration);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mVideoView = (VideoView) findViewById(R.id.lesson_player);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mSeekBar.setMax(mp.getDuration());
				mDuration.setText(format(mp.getDuration()));
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				pause();
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mVideoView.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mPlay = findViewById(R.id.button2);
		mPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoView.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		});

		mFav = findViewById(R.id.btn_fav);
		mFav.setSelected(isFavor());
		mFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean favor = !isFavor();
				setFavor(favor);
				mFav.setSelected(favor);
				Toast.makeText(VideoPlayerActivity.this, favor ? "已收藏" : "已取消收藏",
						Toast.LENGTH_SHORT).show();
			}
		});

		mVideoView.setVideoPath(uri);
		play();
	}

	private void play() {
		mVideoView.start();
		mPlay.setSelected(true);
		mStart = SystemClock.elapsedRealtime();
		mHandler.removeCallbacks(mProgress);
		mHandler.post(mProgress);
	}

	private void pause() {
		mVideoView.pause();
		mPlay.setSelected(false);
		if (mStart != 0) {
			mListened += SystemClock.elapsedRealtime() - mStart;
			mStart = 0;
		}
		mHandler.removeCallbacks(mProgress);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause();
		saveRecord();
	}

	/** 听课记录：每个课时一条，记下学到的位置、累计学时和时间。 */
	private void saveRecord() {
		int position = mVideoView.getCurrentPosition();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery("SELECT _id, total FROM record WHERE lesson_id = ?",
					new String[] { String.valueOf(mLessonId) });
			if (cursor.moveToFirst()) {
				db.execSQL("UPDATE record SET name = ?, time = ?, total = ?, date = ? WHERE _id = ?",
						new Object[] { mName, position, cursor.getLong(1) + mListened,
								System.currentTimeMillis(), cursor.getLong(0) });
			} else {
				db.execSQL("INSERT INTO record (name, lesson_id, time, total, date) VALUES (?, ?, ?, ?, ?)",
						new Object[] { mName, mLessonId, position, mListened, System.currentTimeMillis() });
			}
			cursor.close();
			mListened = 0;
		} finally {
			db.close();
		}
	}

	private boolean isFavor() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT favor FROM lesson WHERE _id = ?",
				new String[] { String.valueOf(mLessonId) });
		boolean favor = cursor.moveToFirst() && cursor.getInt(0) == 1;
		cursor.close();
		db.close();
		return favor;
	}

	private void setFavor(boolean favor) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("UPDATE lesson SET favor = ? WHERE _id = ?",
				new Object[] { favor ? 1 : 0, mLessonId });
		db.close();
	}

	private static String format(int ms) {
		int s = Math.max(ms, 0) / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}
}

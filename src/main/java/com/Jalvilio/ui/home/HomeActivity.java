/*
 * Home screen of the app. onCreate builds a header holding a gallery and a FlowIndicator, and
 * shows a badge with the count from lessonManager.unDownload when it is above zero. It then starts
 * the update, login, demo and scroll runners. A Timer posts SCROLL_ACTION every 5000 ms to
 * mHandler, which flings the gallery on the main thread, and onDestroy cancels that timer. Click
 * handlers open other activities or switch tabs of the parent TabActivity. The back key opens an
 * exit dialog that may wipe downloaded data, depending on the "saveDownload" preference, before
 * SysApplication exits.
 */
package com.Jalvilio.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.Upgrade.AsyncLoginRunner;
import com.Jalvilio.Upgrade.AsyncScrollRunner;
import com.Jalvilio.Upgrade.AsyncUpdateRunner;
import com.Jalvilio.Upgrade.DemoThread;
import com.Jalvilio.Upgrade.OneKeyLoginTask;
import com.Jalvilio.Upgrade.OneKeyTask;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.manager.RecordManager;
import com.Jalvilio.ui.bulletin.BulletinActivity;
import com.Jalvilio.ui.chat.ChatActivity;
import com.Jalvilio.ui.democourse.DemoCourseActivity;
import com.Jalvilio.ui.favor.FavorCourseActivity;
import com.Jalvilio.ui.info.InfoActivity;
import com.Jalvilio.ui.listen.ListenListActivity;
import com.Jalvilio.ui.regist.RegistActivity;
import com.Jalvilio.ui.widget.FlowIndicator;
import com.Jalvilio.util.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends Activity{
	Gallery mGallery;
	FlowIndicator mMyView;
	GalleryAdapter mGalleryAdapter;
	/**
	 * Created in onCreate and cancelled in onDestroy. Its MyTask only posts SCROLL_ACTION to
	 * mHandler.
	 */
	Timer mTimer;
	/**
	 * The message code that mHandler turns into a simulated fling.
	 */
	static final int SCROLL_ACTION = 0;
	private TextView numBgView;
	/**
	 * The count returned by lessonManager.unDownload. It is written on the numbg badge only when
	 * above zero.
	 */
	private int size;
	ProgressDialog mProgressDialog;
	private LessonManager lessonManager;
	private SharedPreferences mSharedPreferences;
	public DownloadManager downloadManager ;
	int[] tags = new int[5];
	String[][] childs = new String[5][10];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The exit dialog reads its "saveDownload" flag from these preferences.
		mSharedPreferences = getSharedPreferences("eaststudy",
				MODE_PRIVATE);
		setContentView(R.layout.home_activity);
		downloadManager = DownloadManager.getInstance(this, EastStudy.maxThreadCount);
		lessonManager = new LessonManager(this);

		// Must run after lessonManager is created, because prepareView calls
		// lessonManager.unDownload.
		prepareView();
		AsyncUpdateRunner.update(this);
		mTimer = new Timer(); 
		// Fires at once and then every 5000 ms on the Timer thread until onDestroy cancels it, so
		// the task only posts a message and the scroll runs in mHandler on the main thread.
		mTimer.scheduleAtFixedRate(new MyTask(), 0, 5000); 
		// Registered with SysApplication, whose exit() the exit dialog calls.
		SysApplication.getInstance().addActivity(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Please wait while loading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		// Each runner below receives this activity as its context.
		AsyncLoginRunner.login(this);
		DemoThread.requestTread(this);
		AsyncScrollRunner.scrollTread(this);

	}

	private void prepareView()
	{
		View header = LayoutInflater.from(this).inflate(R.layout.header_view,null);
		mGallery=(Gallery)header.findViewById(R.id.home_gallery);
		mMyView=(FlowIndicator)header.findViewById(R.id.myView);
		mGalleryAdapter = new GalleryAdapter(HomeActivity.this);
		// Gives the indicator the adapter's count of 1000, so the gallery position it receives
		// maps one-to-one onto its range.
		mMyView.setCount(mGalleryAdapter.getCount());
		mGallery.setAdapter(mGalleryAdapter);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mMyView.setSeletion(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The inflated header only becomes visible once it is added to this frame in the
		// activity's layout.
		FrameLayout view = ((FrameLayout)findViewById(R.id.gallerlinearLayout));
		view.addView(header);
		// Any exception from unDownload or the view lookups is swallowed, which leaves the badge
		// hidden. For example, a size of 3 makes the badge visible with text "3".
		try {
			size = lessonManager.unDownload();
			if (size > 0) {
				FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout_id);
				numBgView = (TextView) frameLayout.findViewById(R.id.numbg);
				numBgView.setVisibility(View.VISIBLE);
				numBgView.setText(size + "");
			}
		} catch (Exception e) {
		}
	}

	// Simulates a fling so the gallery scrolls on its own
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			case SCROLL_ACTION:

				// Builds a pair of synthetic down and up events at fixed coordinates, with the
				// same timestamp. These are fed straight to onFling with a horizontal velocity of
				// -1300 and no vertical velocity.
				MotionEvent e1 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 89.333336f, 265.33334f, 0);
				MotionEvent e2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300.0f, 238.00003f, 0);
				mGallery.onFling(e1, e2, -1300, 0);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first press, not auto-repeats. Returning true consumes the key, so the
		// activity is not finished until the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ShowExitdialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void ShowExitdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Defaults to true when the key is absent. Downloads are wiped only when the
				// preference is explicitly false.
				Boolean b = mSharedPreferences.getBoolean("saveDownload", true);
				if (!b) {
					try {
						ContentResolver cr = getContentResolver();
						// Removes the Execute and Success download rows, resets every lesson's
						// status to 0, then deletes the download directory.
						cr.delete(Downloads.Execute.CONTENT_URI, null, null);
						cr.delete(Downloads.Success.CONTENT_URI, null, null);
						ContentValues updateValues = new ContentValues();
						updateValues.put("status", 0);
						cr.update(Downloads.Lesson.LESSON_URI, updateValues, null, null);
						File file = new File(EastStudy.DOWNLOAD_PATH);
						Utils.deleteDir(file);
					} catch (Exception e) {
						// A failure is only printed, and the app still exits below.
						e.printStackTrace();
					}
				}
				dialog.dismiss();
				dialog.dismiss();
				SysApplication.getInstance().exit();
			}
		});

		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Runs on the Timer thread. It sends a message instead of touching the Gallery, so the fling
	 * happens on the main thread.
	 */
	private class MyTask extends TimerTask { 
		public void run() { 
			mHandler.sendEmptyMessage(SCROLL_ACTION);
		} 
	}  
	public void favorClick(View v) {
		Intent mIntent = new Intent();
		mIntent.setClass(HomeActivity.this, FavorCourseActivity.class);
		startActivity(mIntent);
	}

	public void bulletinClick(View v) {
		Intent mIntent = new Intent();
		mIntent.setClass(HomeActivity.this, BulletinActivity.class);
		startActivity(mIntent);
	}

	public void click9(View v) {
		try {
			Intent mIntent = new Intent();
			mIntent.setClass(HomeActivity.this, ListenListActivity.class);
			startActivity(mIntent);
		} catch (Exception e) {
		}
	}

	public void chatClick(View v) {
		Intent intent = new Intent(HomeActivity.this, ChatActivity.class);
		startActivity(intent);
	}

	/**
	 * Proceeds only when Utils.netToast returns false. When EastStudy.ISUPDATE is false it runs
	 * OneKeyLoginTask with the edge-connection flag, otherwise OneKeyTask. Both branches then
	 * switch the parent TabActivity to tab index 3, so this activity must be hosted in a
	 * TabActivity.
	 */
	public void numbg(View v) {
		if (!Utils.netToast(this)) {
			if (!EastStudy.ISUPDATE) {
				// 本次需要登陆
				new OneKeyLoginTask(true, HomeActivity.this, Utils
						.isEdgeConn(this)).execute("");
				TabActivity tab = (TabActivity) getParent();
				tab.getTabWidget().getChildTabViewAt(3)
						.performClick();
			} else {
				new OneKeyTask(this).execute();
				TabActivity tab = (TabActivity) getParent();
				tab.getTabWidget().getChildTabViewAt(3)
						.performClick();
			}
		}
	}

	public void click3(View v) {
		try {
			// Opens registration only when Utils.net returns false. Any exception is swallowed.
			if (!Utils.net(this)) {
				Intent mIntent = new Intent();
				mIntent.setClass(HomeActivity.this, RegistActivity.class);
				startActivity(mIntent);
			}
		} catch (Exception e) {
		}
	}

	public void click1(View v) {
		Intent mIntent = new Intent();
		mIntent.setClass(HomeActivity.this, BulletinActivity.class);
				
		startActivity(mIntent);
	}

	/**
	 * Asks before clearing every downloaded lesson. Confirming does the same cleanup as the exit
	 * dialog, plus RecordManager.deleteAll, and shows a toast. If any step throws, the toast is
	 * skipped and nothing is reported.
	 */
	public void click4(View v) {
		AlertDialog.Builder myDialog = new AlertDialog.Builder(HomeActivity.this);
		myDialog.setMessage("确定要清空所有已下载课件吗?");
		myDialog.setTitle("提示");
		myDialog.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							ContentResolver cr = getContentResolver();
							cr.delete(Downloads.Execute.CONTENT_URI, null,
									null);
							cr.delete(Downloads.Success.CONTENT_URI, null,
									null);
							ContentValues updateValues = new ContentValues();
							updateValues.put("status", 0);
							cr.update(Downloads.Lesson.LESSON_URI, updateValues,
									null, null);
							File file = new File(EastStudy.DOWNLOAD_PATH);
							Utils.deleteDir(file);
							RecordManager manager = new RecordManager(HomeActivity.this);
							manager.deleteAll();
							Toast.makeText(HomeActivity.this, "清理成功",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
						}
					}
				});
		myDialog.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		myDialog.create().show();
	}

	/**
	 * Switches the parent TabActivity to tab index 1, which needs getParent() to be a TabActivity.
	 */
	public void click10(View v) {
		TabActivity tab = (TabActivity) getParent();
		tab.getTabWidget().getChildTabViewAt(1)
				.performClick();
	}

	public void click11(View v) {
		try {
			Intent mIntent = new Intent();
			mIntent.setClass(HomeActivity.this, InfoActivity.class);
					
			startActivity(mIntent);
		} catch (Exception e) {
			Log.v("main", e.getMessage());
		}
	}

	public void click12(View v) {
		try {
			Intent mIntent = new Intent();
			mIntent.setClass(HomeActivity.this, DemoCourseActivity.class);
					
			startActivity(mIntent);
		} catch (Exception e) {
			Log.v("main", e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		// Stops further scheduled runs of MyTask, so no new scroll messages are posted after the
		// activity is destroyed.
		mTimer.cancel();
		super.onDestroy();
	}

}

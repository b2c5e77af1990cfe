/*
 * Download manager screen with two ListViews: one for downloads in progress and one for finished
 * downloads. Each list is backed by a DownloadAdapter over its own content-provider cursor, and
 * two tab buttons switch which list is visible. DownloadAdapter calls back into deleteLesson and
 * playingLesson. Playback runs DecryptTask, which decrypts the file through MyVideoDec off the
 * main thread and then starts VideoPlayerActivity with the result. BACK opens an exit dialog that
 * can wipe download data before the app exits, and onDestroy cancels lesson downloads.
 */
package com.Jalvilio.ui.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.util.Utils;
import com.Jalvilio.video.MyVideoDec;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.io.File;

public class DownloadActivity extends Activity {
	 TextView mTitleView;
	 private ListView mDownloadManagerList;
     private DownloadManager mDownloadManager;  
     private LessonManager lessonManager;
     private SharedPreferences mSharedPreferences;
     /**
      * Created in onCreate. If the constructor throws, this stays null; the call in DecryptTask
      * then throws inside its own try and yields the empty result.
      */
     private MyVideoDec vd;
     private ListView mDownloadedList;
     private ListView mDownloadingList;
     private TextView mFreeSpaceText;
     private static final String TAG = "DownloadActivity";
	 /**
	  * One shared listener. deleteLesson overwrites its parameters before each dialog, so only the
	  * latest request's id and path are used.
	  */
	 private final OnDeleteListener mDeleteListener = new OnDeleteListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
		// Shared DownloadManager instance, sized by the configured thread count.
		mDownloadManager = DownloadManager.getInstance(this, EastStudy.maxThreadCount);
		this.lessonManager = new LessonManager(this);
		try {
			vd = new MyVideoDec(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// prepareView must run first because it assigns mTitleView, which the next line uses.
		prepareView();
		
		mTitleView.setText(R.string.category_download);
		
		SysApplication.getInstance().addActivity(this);
	}
	private void prepareView() {
		// Same preferences file that ShowExitdialog reads for the "saveDownload" flag.
		this.mSharedPreferences=getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
		Button downloadingBtn = (Button)findViewById(R.id.downloading);
		// The screen opens with the downloading tab styled as selected.
		downloadingBtn.setBackgroundResource(R.drawable.btn_downloading_pressed);
		ColorStateList  csl = getResources().getColorStateList(R.color.green);
		downloadingBtn.setTextColor(csl);
		
		mTitleView = (TextView)findViewById(R.id.title_text);
        this.mFreeSpaceText = (TextView)findViewById(R.id.all_free_space);
        Utils.setFreeSpace(this);
		ContentResolver cr = getContentResolver();
		// One query per table, in-progress rows and completed rows. Both use the same column set,
		// so DownloadAdapter can read fixed column indexes from either cursor.
		Cursor cursorDownloading = cr.query(Downloads.Execute.CONTENT_URI,
                Downloads.DOWNLOAD_MANAGER_COLUMNS, null, null, null);
		Cursor cursorDownloaded = cr.query(Downloads.Success.CONTENT_URI,
                Downloads.DOWNLOAD_MANAGER_COLUMNS, null, null, null);
		this.mDownloadedList = (ListView)findViewById(R.id.downloaded_list);
		this.mDownloadingList = (ListView)findViewById(R.id.downloading_list);
		// Each DownloadAdapter is built with auto-requery, so each list follows changes in its
		// table.
		this.mDownloadedList.setAdapter(new DownloadAdapter(this, cursorDownloaded));
		this.mDownloadingList.setAdapter(new DownloadAdapter(this, cursorDownloading));
		
	}
	/**
	 * Handler for the downloading tab. It gives that tab the pressed background and green text,
	 * resets the other tab to normal and black, and shows only the in-progress list.
	 */
	public void downloadingClick(View view) {
		ColorStateList  csl = getResources().getColorStateList(R.color.green);
		ColorStateList  black = getResources().getColorStateList(R.color.black);
		
		Button downloadingBtn = (Button)findViewById(R.id.downloading);				
		downloadingBtn.setBackgroundResource(R.drawable.btn_downloading_pressed);
		downloadingBtn.setTextColor(csl);	
		
		Button downloadedBtn = (Button)findViewById(R.id.downloaded);
		downloadedBtn.setBackgroundResource(R.drawable.btn_downloaded_normal);		
		downloadedBtn.setTextColor(black);	

		this.mDownloadedList.setVisibility(View.GONE);
		mDownloadingList.setVisibility(View.VISIBLE);
	}
	/**
	 * Mirror of downloadingClick: selects the finished tab and shows only the finished list.
	 */
	public void downloadedClick(View view) {
		ColorStateList  csl = getResources().getColorStateList(R.color.green);
		ColorStateList  black = getResources().getColorStateList(R.color.black);
		Button downloadingBtn = (Button)findViewById(R.id.downloading);
		downloadingBtn.setBackgroundResource(R.drawable.btn_downloading_normal);
		downloadingBtn.setTextColor(black);	
		
		Button downloadedBtn = (Button)findViewById(R.id.downloaded);
		downloadedBtn.setBackgroundResource(R.drawable.btn_downloaded_pressed);		
		downloadedBtn.setTextColor(csl);
		mDownloadingList.setVisibility(View.GONE);
		mDownloadedList.setVisibility(View.VISIBLE);
	}

	/**
	 * Asks for confirmation first. The id and path go into mDeleteListener, which does the
	 * deletion on OK; Cancel only dismisses the dialog.
	 */
	public void deleteLesson(long id, String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_delete_confirm);
		builder.setMessage(R.string.message_delete_confirm);
		Resources res = getResources();
		mDeleteListener.setParam(id,path, this);
		builder.setPositiveButton(res.getString(android.R.string.ok), mDeleteListener);
		builder.setNegativeButton(res.getString(android.R.string.cancel),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }}).create().show();
	}
	 
    public void onStateChanged(long id, int status) {
            ContentValues values = new ContentValues();
            values.put("status", status);
    }
    /**
     * Called from DownloadAdapter when a finished row is tapped. The uri is the row's stored path,
     * handed to DecryptTask.
     */
    public void playingLesson(String uri){
		new DecryptTask().execute(uri);	
	}
	/**
	 * Runs decryption behind a progress dialog that cannot be cancelled. onPreExecute shows the
	 * dialog, doInBackground returns the decrypted file name, and onPostExecute dismisses the
	 * dialog and then either plays the file or shows an error.
	 */
	private class DecryptTask extends AsyncTask<String,Long,String>{
		private ProgressDialog mProgressDialog;
		@Override
		protected void onPostExecute(String strUri) {
			mProgressDialog.dismiss();
			mProgressDialog=null;
			// An empty string is the failure result from doInBackground, so it shows an error
			// dialog instead of playing.
			if (strUri.equals("")) {
				Resources res = getResources();
				AlertDialog.Builder lgbuilder = new AlertDialog.Builder(
						DownloadActivity.this);
				lgbuilder.setTitle(R.string.ERROR_TIP);
				lgbuilder.setMessage("该课件已被删除！");
				lgbuilder.setPositiveButton(res.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				playingDecrpyLesson(strUri);
			}
		}
		@Override
		protected void onPreExecute() {
			Resources res = getResources();
			mProgressDialog = ProgressDialog.show(DownloadActivity.this,
					res.getString(R.string.video_title),
					res.getString(R.string.video_message), true, false);
		}
	   @Override
	    protected String doInBackground(String... prarms) {
		   // Starts empty, so any exception leaves the empty result that onPostExecute treats as
		   // failure.
		   String decFileName="";
		   try {
			 decFileName=	DownloadActivity.this.vd.DecryptVideo(prarms[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		   return decFileName;
	   }
		
	}
	/**
	 * Passes the decrypted path under the "playingUri" extra.
	 */
	private void playingDecrpyLesson(String uri){
		Intent inte = new Intent(this, VideoPlayerActivity.class);
		inte.putExtra("playingUri", uri);
		startActivity(inte);	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of BACK opens the exit dialog and consumes the event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.ShowExitdialog();
			return true;
        }
        
        return super.onKeyDown(keyCode, event);
	}
	/**
	 * On confirm, if "saveDownload" is false (default true), it clears both download tables,
	 * resets every lesson's status to 0, and deletes the download folder with its files. Errors
	 * are only printed, and the app exits either way.
	 */
	protected void ShowExitdialog() 
	{
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setMessage("确定要退出吗?");
	     builder.setTitle("提示");
	     builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	     		Boolean b=DownloadActivity.this.mSharedPreferences.getBoolean("saveDownload", true) ;
	    		if(b==false){
		            try {
		            	 // Order of steps: rows of both tables, then lesson status, then files on
		            	 // disk. An exception at any step skips the remaining steps.
		            	 ContentResolver cr = getContentResolver();
		            	 cr.delete(Downloads.Execute.CONTENT_URI, null, null);
		            	 cr.delete(Downloads.Success.CONTENT_URI, null, null);
		     			 ContentValues values = new ContentValues();
		     			 values.put("status", 0);
		     			 cr.update(Downloads.Lesson.LESSON_URI, values, null, null);
		     			 File file = new File(EastStudy.DOWNLOAD_PATH);
		     			 Utils.deleteDir(file);
		     		} catch (Exception e) {
		     			   e.printStackTrace();
		     		}
	    		}
	             dialog.dismiss();
		         // Exits through SysApplication, which this activity registered with in onCreate.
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
	@Override
	protected void onDestroy() {
		// Cancels lesson downloads before the superclass teardown.
		this.lessonManager.cancelDownload();
		super.onDestroy();
	}
}

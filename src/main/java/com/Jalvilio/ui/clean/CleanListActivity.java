/*
 * Lists the lessons returned by LessonManager.listSuccess() in a multiple-choice list and lets the
 * user delete the selected ones. Tapping a row flips that Lesson's check flag. After a
 * confirmation dialog, the clear handler removes the file and record of each flagged lesson, then
 * calls prepareView to reload. The list field is shared by the adapter, the row listener and the
 * delete loop, so each reload must reassign it. ShowExitdialog confirms leaving the app; depending
 * on the saveDownload preference, it may first wipe all download records and files.
 */
package com.Jalvilio.ui.clean;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.manager.RecordManager;
import com.Jalvilio.util.Utils;

import java.io.File;
import java.util.List;

public class CleanListActivity extends Activity {

	public RecordManager recordManager;
	private TextView mTitleView;
	private ImageView backHeader;
	ListView mListView;
	List<Lesson> list;
	public LessonManager lessonManager;
	private SharedPreferences mSharedPreferences;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//强制为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.clean_list_activity);
		getWindow().setWindowAnimations(0);
		prepareView();
		
		//增加activity的管理队列 退出app时全部关闭
		SysApplication.getInstance().addActivity(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the screen and replaces the adapter; reassigning list keeps
		// the row listener and clear() working on the objects the adapter shows.
		list = lessonManager.listSuccess();
		mListView.setAdapter(new CleanListAdapter(this, list));
	}

	private void prepareView() {
		mSharedPreferences = this.getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
		mTitleView = (TextView)this.findViewById(R.id.title_text);
		mTitleView.setText(R.string.clean);
		ImageView clear=(ImageView) findViewById(R.id.clear);
		clear.setVisibility(View.VISIBLE);
		
		lessonManager = new LessonManager(this);
		list = lessonManager.listSuccess();
		// An empty result only shows a toast; the list is still set up, with no rows.
		if(list.size() == 0){
			Utils.showToast(this,"暂无文件");
		}
		mListView = (ListView)this.findViewById(R.id.list);
		
		
		backHeader = (ImageView)this.findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		OnClickListener back = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CleanListActivity.this.finish();
			}
		};
		backHeader.setOnClickListener(back);
		
		mListView.setAdapter(new CleanListAdapter(this, list));	
		mListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Lesson l = list.get(position);
				// Two taps cancel out; clear() deletes only lessons whose flag is true when it
				// runs.
				l.check = !l.check;
				
			}
			
		});
		
		// Row children that don't take focus let taps reach the item click listener.
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
	 
		
	}
	
	/**
	 * Asks before quitting. On confirm, if the saveDownload preference is false, it clears the
	 * download tables, resets lesson status and deletes the download directory, then calls
	 * SysApplication's exit().
	 */
	protected void ShowExitdialog() {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定要退出吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// With a default of true, records and files are kept unless the user
							// turned the preference off.
							Boolean b = mSharedPreferences.getBoolean("saveDownload", true);
							if (!b) { // 不保留下载时清除下载记录和文件
								try {
									ContentResolver resolver = getContentResolver();
									// A null selection deletes every row at both URIs.
									resolver.delete(Downloads.Execute.CONTENT_URI,
											null, null);
									resolver.delete(Downloads.Success.CONTENT_URI,
											null, null);
		
									// Sets status to 0 on every lesson row, since no selection is
									// given.
									ContentValues values = new ContentValues();
									values.put("status", 0);
									resolver
											.update(Downloads.Lesson.LESSON_URI,
													values, null, null);
		
									File file = new File(EastStudy.DOWNLOAD_PATH);
									Utils.deleteDir(file);
								} catch (Exception e) {
									// Any failure is only logged; the app still exits below.
									e.printStackTrace();
								}
							}
						
							SysApplication.getInstance().exit();
						}
					});

			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			builder.create().show();
	}
	@Override
	protected void onDestroy() {
		// Calls cancelDownload on this screen's manager before the activity is torn down.
		lessonManager.cancelDownload();
		super.onDestroy();
	}
	
	//清理文件
	public void clear(View v){
		
		 
			// Deletes the checked lessons after confirmation; cancelling only dismisses the
			// dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定要删除所选课件吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								 
								for (Lesson l : list) {
									if (l.check) {
										//delete file
										String uri = lessonManager.getFilePathName(l.get_id());
										// Each lesson has its own catch, so one failure does not
										// stop the loop; if building or deleting the file throws,
										// that lesson's record is kept. Otherwise the record is
										// removed whatever f.delete() returns.
										try {
											File f = new File(uri);
											f.delete(); 
											lessonManager.delete(l.get_id());	 
										} catch (Exception e) {}
									}
								}
								// Rebuilds the manager, list, adapter and listeners from storage
								// so deleted lessons vanish from the screen.
								prepareView();
							} catch (Exception e) {
							}
						}
					});

			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			builder.create().show();
 
	}
	 
	 
}

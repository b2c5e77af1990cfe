/*
 * Lists the stored listening Records through ListAdapter. The screen has a back button, a clear
 * button and a toast when no records exist. prepareView creates the LessonManager and
 * RecordManager, loads the records and binds a fresh adapter. onResume reloads and rebinds, so
 * progress saved during playback shows on return. clear confirms, deletes all records and reruns
 * prepareView to rebuild the screen. ShowExitdialog mirrors InfoActivity's exit flow, and
 * onDestroy cancels downloads through LessonManager.
 */
package com.Jalvilio.ui.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Record;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.manager.RecordManager;
import com.Jalvilio.util.Utils;

import java.io.File;
import java.util.List;

public class ListenListActivity extends Activity {
	private SharedPreferences mSharedPreferences;
	private TextView mTitleView;
	private ImageView backHeader;
	public LessonManager lessonManager;
	public RecordManager recordManager;
	ListView mListView;
	List<Record> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.listen_list_activity);
		// 设置activity切换时没有动画
		getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on first start the records are loaded twice.
		list = recordManager.list();
		mListView.setAdapter(new ListAdapter(this, list));
	}
	private void prepareView() {
		// The same "eaststudy" file as InfoActivity; only ShowExitdialog reads it here.
		mSharedPreferences = this.getSharedPreferences("eaststudy",
				MODE_PRIVATE);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.listen);
		
		ImageView clear = (ImageView) findViewById(R.id.clear);
		clear.setVisibility(View.VISIBLE);
		
		// New managers are created each time, including when clear reruns this method.
		lessonManager = new LessonManager(this);
		recordManager = new RecordManager(this);
		list = recordManager.list();
		// The empty-list toast also appears after clearing, because clear calls this method again.
		if(list.size()==0){
			Utils.showToast(this, "暂无听课记录");
		}
		mListView = (ListView) findViewById(R.id.listen_list);
		backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener back = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		};
		backHeader.setOnClickListener(back);
		mListView.setAdapter(new ListAdapter(this, list));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping anywhere on a row runs the same check-and-decrypt listener that getView
				// attached to the play icon.
				view.findViewById(R.id.imageView2).performClick();
			}
		});
	}

	protected void ShowExitdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ListenListActivity.this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				// 退出
				Boolean b = mSharedPreferences.getBoolean("saveDownload", true);
				if (!b) {
					try {
						// 删除数据库与文件
						ContentResolver resolver = getContentResolver();
						// Rows are deleted and lesson statuses reset to 0 before the download
						// directory is removed; a failure at any step skips the rest but still
						// exits.
						resolver.delete(Downloads.Execute.CONTENT_URI, null,
								null);
						resolver.delete(Downloads.Success.CONTENT_URI, null,
								null);
						ContentValues values = new ContentValues();
						values.put("status", 0);
						resolver.update(Downloads.Lesson.LESSON_URI, values,
								null, null);
						File file = new File(EastStudy.DOWNLOAD_PATH);
						Utils.deleteDir(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SysApplication.getInstance().exit();
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();

	}

	@Override
	protected void onDestroy() {
		// Downloads are cancelled before the base teardown, so none keeps running past this
		// screen.
		lessonManager.cancelDownload();
		super.onDestroy();
	}
	public void clear(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(ListenListActivity.this);
		builder.setMessage("确定要清空听课记录吗?");
		builder.setTitle("提示");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					// Reloading through prepareView binds a new adapter to the now empty list; any
					// exception is silently ignored and the old list stays.
					recordManager.deleteAll();
					prepareView();
				}catch(Exception e){
				}
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}

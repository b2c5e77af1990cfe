/*
 * Shows a navigable course tree in an ExpandableListView, either starting ClassListTask or, when
 * EastStudy.ISUPDATE is set, building the view at once through prepareView. prepareView creates
 * the managers, restores the last opened course from shared preferences and wires listeners that
 * swap in a new CourseExpandableAdapter whenever a non-leaf course is opened or the back header
 * walks up to a parent. currCourse is the shared navigation state, with null meaning the top
 * level, and saveSharePerences persists its id and group position. A connectivity receiver keeps
 * mNetworkAvailability current for later refreshes, and the back key reuses the header click or
 * shows an exit dialog.
 */
package com.Jalvilio.ui.allcourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.Upgrade.DemoTask;
import com.Jalvilio.Upgrade.DemoThread;
import com.Jalvilio.async.ClassListTask;
import com.Jalvilio.bean.Course;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.CourseManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.util.Utils;

import java.io.File;

public class AllCourseActivity extends Activity {
	ExpandableListView mExpandableListView;
	public CourseManager courseManager;
	public LessonManager lessonManager;
	private ImageView backHeader;
	/**
	 * Course whose children the list currently shows; null means the top level.
	 */
	private Course currCourse;
	private boolean mNetworkAvailability;
	
	private SharedPreferences mSharedPreferences;
	private TextView mTitleView;
	/** 是否登陆标志 */
	private boolean mbLoginStat = false;
	private String randSerialNo="";
	/** 是否edge网络 */
	private boolean mbEdgeConn = false;
	
	/**
	 * When true, prepareView ignores the saved path, so the list reopens at the top level.
	 */
	public boolean isRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allcourse_activity);
		
		mTitleView = (TextView) this.findViewById(R.id.title_text);
		mTitleView.setText(R.string.category_allcourse);
		
		ImageView refresh = (ImageView) findViewById(R.id.refresh);
		refresh.setVisibility(View.VISIBLE);
		
		//OPTION:   是否需要检测网络
		 
		mNetworkAvailability = isNetworkAvailable();
		Utils.netToast(this);
		
		
		mSharedPreferences = getSharedPreferences("eaststudy",
				MODE_PRIVATE);
		
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mNetworkReceiver, intentFilter);
		
		SysApplication.getInstance().addActivity(this);
		if(!EastStudy.ISUPDATE){
		    new ClassListTask(mNetworkAvailability,this,randSerialNo).execute();
		}else{
			prepareView();
		}
		
	}
	
	
	
	/**
	 * Returns true at the first connected network and inspects no further entries. As a side
	 * effect it sets mbEdgeConn when that network is mobile with an EDGE subtype; the flag is only
	 * ever set, never cleared.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		for (int i = 0; i < info.length; i++) {
			// 判断网络连接
			if (info[i].getState().equals(NetworkInfo.State.CONNECTED)) {
				// 判断网络类型
				String szType = info[i].getTypeName();
				if (info[i].getTypeName().equalsIgnoreCase("mobile")) {
					// 当前网络连接为移动网络
					if (info[i].getSubtypeName().equalsIgnoreCase("EDGE")) {
						// 当前网络为EDGE（2G）
						mbEdgeConn = true;
					}
				}

				return true;
			}
		}
		return false;
	}

	public void setloginStatus(boolean bLoginStat) {
		mbLoginStat = bLoginStat;
	}

	public boolean getIsEDGE() {
		return mbEdgeConn;
	}

	public void prepareView() {
		
		courseManager = new CourseManager(this);
		
		lessonManager = new LessonManager(this);
		
		mExpandableListView = (ExpandableListView) findViewById(R.id.expandableCourseListView);
		
		
	  // Demo lessons are fetched only when none are stored yet.
	  if(lessonManager.listDemo().size()==0){
		DemoTask t =new DemoTask(this);
		t.execute();
				 
	  }
		
		backHeader = (ImageView) findViewById(R.id.backHeader);
		
		
				 
		
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one level up through getParentid. For a course with id 5 and parent 2,
				// currCourse becomes course 2, and preferences store position 0 and id 2. When no
				// parent exists, currCourse becomes null and saveSharePerences writes nothing, so
				// the stored id keeps its previous value.
				if (currCourse != null) {
					Course parentCourse = courseManager.get(currCourse
							.getParentid());
					// 判断为根目录
					if (parentCourse == null) {
						backHeader.setImageResource(R.drawable.logo);
					} else {
						backHeader.setImageResource(R.drawable.btn_back_style);
					}
					currCourse = parentCourse;
					saveSharePerences(0, currCourse);
					mExpandableListView
							.setAdapter(new CourseExpandableAdapter(
									currCourse,AllCourseActivity.this));
				} else {
					backHeader.setImageResource(R.drawable.logo);
				}
			}
		};
		backHeader.setOnClickListener(back);
 
	 
		// With no saved id, the root id from findRootPid is used.
		int courseid = mSharedPreferences.getInt(
				"AllCourseId",
				courseManager.findRootPid());
		Boolean savePath = mSharedPreferences.getBoolean(
				"savePath", false);
		if(isRefresh){
			savePath=false;
		}
		
		// Without a saved path, currCourse keeps its value (null on first start), so the adapter
		// shows the top level.
		if (savePath) {
			currCourse = courseManager.get(courseid);
			if (courseid == courseManager.findRootPid()) {
				backHeader.setImageResource(R.drawable.logo);
			} else {
				backHeader.setImageResource(R.drawable.btn_back_style);
			}
		}
		mExpandableListView
				.setAdapter(new CourseExpandableAdapter(currCourse,this));
		if (savePath) {
			// The saved position may not exist in the new adapter; any exception from expandGroup
			// is swallowed.
			try {
				int groupPos = mSharedPreferences.getInt(
						"AllCoursePos", -1);
				if (groupPos != -1)
					mExpandableListView.expandGroup(groupPos);
			} catch (Exception e) {
			}
		}
		
		// One-shot flag: expands the first top-level group once, then clears itself.
		if(EastStudy.ISDEMO){
			
			try {
				if(currCourse==null)
				{
					mExpandableListView.expandGroup(0);
				}
			} catch (Exception e) {
			}
			EastStudy.ISDEMO=false;
		
		}
			
			
 
		mExpandableListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item at the flat position is read as a Course. A leaf value of 1
						// marks an end node, and any other value opens the course as the new
						// level.
						HeaderViewListAdapter adapter = (HeaderViewListAdapter) mExpandableListView
								.getAdapter();
						Course course = (Course) adapter.getItem(position);
						if (course != null && course.getLeaf() != 1) {
							currCourse = course;
							mExpandableListView
									.setAdapter(new CourseExpandableAdapter(
											currCourse,AllCourseActivity.this));
						}
					}

				});

		mExpandableListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// Converts the group position to a flat list position so the Course behind
						// the group can be fetched. Expanding a non-leaf group therefore acts as
						// navigation: the position and id are saved and the adapter is replaced.
						long packedPosition = ExpandableListView
								.getPackedPositionForGroup(groupPosition);
						int flatListPosition = mExpandableListView
								.getFlatListPosition(packedPosition);
						Course course = (Course) mExpandableListView
								.getItemAtPosition(flatListPosition);
						if (course != null && course.get_id() == -1) {
							backHeader.setImageResource(R.drawable.logo);
						} else {
							backHeader
									.setImageResource(R.drawable.btn_back_style);
						}
						if (course != null && course.getLeaf() != 1) {
							saveSharePerences(groupPosition, course);
							currCourse = course;
							mExpandableListView
									.setAdapter(new CourseExpandableAdapter(
											currCourse,AllCourseActivity.this));
						} else if (course != null && course.getLeaf() != 1) {
						}
					}
				});

		mExpandableListView
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(int groupPosition) {
					}
				});

	}

	/**
	 * A null course writes nothing; commit writes synchronously.
	 */
	private void saveSharePerences(int groupPosition, Course course) {
		if (course != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("AllCoursePos",
					groupPosition);
			editor.putInt("AllCourseId",
					course.get_id());
			editor.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bStat = false;
		// Only the first press is handled here; repeats and other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (currCourse == null) {
				
				ShowExitdialog();
			}

			// backHeader is still null when prepareView has not run yet.
			if (backHeader != null) {
				backHeader.performClick();
			} else {
				ShowExitdialog();
			}
			bStat = true;
		} else {
			bStat = super.onKeyDown(keyCode, event);
		}
		return bStat;
	}

	/**
	 * OPTION About exit
	 */
	protected void ShowExitdialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u5417?");
		builder.setTitle("\u63d0\u793a");
		builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// saveDownload defaults to true. When it is false, the execute and success
						// download rows are deleted, lesson status is reset to 0 and the download
						// directory is removed. Errors are only printed, and the exit still
						// happens.
						Boolean saveDownload = mSharedPreferences.getBoolean(
								"saveDownload", true);
						if(!saveDownload){
							try{
							ContentResolver resolver = getContentResolver();
							resolver.delete(Downloads.Execute.CONTENT_URI, null, null);
							resolver.delete(Downloads.Success.CONTENT_URI, null, null);
							ContentValues values = new ContentValues();
							values.put("status",0);
							resolver.update(Downloads.Lesson.LESSON_URI, values, null, null);
							File file = new File(EastStudy.DOWNLOAD_PATH);
							Utils.deleteDir(file);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						SysApplication.getInstance().exit();
						
					}
				});
		builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
 
	
	/***
	 * OPTION About onDestroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// cancelDownload runs only after setloginStatus(true) has been called.
		if (mbLoginStat == true) {
			lessonManager.cancelDownload();
		}

		unregisterReceiver(mNetworkReceiver);

	}
	/** 标题栏中刷新按钮的处理 */
	public void refresh(View v) {
		
		
		// Application data is cleared first. Demo and class list requests start only when
		// Utils.net returns false.
		Utils.clearApplicationData(this);
		
		if(!Utils.net(this)){
			
			DemoThread.requestTread(this);
			
			new ClassListTask(mNetworkAvailability,this,randSerialNo).execute();		
		}
		
	}
	
	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// Availability is the negation of EXTRA_NO_CONNECTIVITY, so a broadcast
					// without that extra counts as connected.
					mNetworkAvailability = !intent
							.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
									false);
				} 

			} 
		}
	};
	
	
}

/*
 * Shows a drill-down course tree in an ExpandableListView. onCreate starts a DemoListTask and then
 * builds the view from CourseManager data. The node being shown is held in currCourse. Expanding a
 * non-leaf group or clicking a non-leaf item makes that course current and replaces the adapter.
 * The back header, and the BACK key through performClick, moves currCourse to its parent, or
 * finishes the activity when currCourse is null. The expanded group position and course id are
 * saved to shared preferences, so prepareView can restore them when the "savePath" flag is set. A
 * connectivity receiver registered in onCreate keeps mNetworkAvailability current and is
 * unregistered in onDestroy.
 */
package com.Jalvilio.ui.democourse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.Jalvilio.async.DemoListTask;
import com.Jalvilio.bean.Course;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.CourseManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.util.Utils;

public class DemoCourseActivity extends Activity {
	public CourseManager courseManager;
	public LessonManager lessonManager;
	ExpandableListView mExpandableListView;
	private SharedPreferences mSharedPreferences;
	private Course currCourse;
	private ImageView backHeader;
	private TextView mTitleView;
	/**
	 * Set once by isNetworkAvailable in onCreate, then updated by mNetworkReceiver. DemoListTask
	 * gets the value as it was at creation.
	 */
	private boolean mNetworkAvailability;
	/**
	 * Only changed through setloginStatus. When true, onDestroy cancels lesson downloads.
	 */
	private boolean mbLoginStat = false; 
	/**
	 * Passed as is to DemoListTask. Nothing in this class assigns it another value.
	 */
	private String randSerialNo = "";
	/**
	 * Set by isNetworkAvailable when the first connected network is mobile with subtype EDGE.
	 * Nothing here resets it to false.
	 */
	private boolean mbEdgeConn = false;
	/**
	 * When true, prepareView ignores the stored "savePath" flag, so currCourse stays null and the
	 * list starts from the top.
	 */
	public boolean isRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allcourse_activity);
		
		mTitleView = (TextView)findViewById(R.id.title_text);
		mTitleView.setText(R.string.category_freecourse);
		
		ImageView refreshButton = (ImageView)findViewById(R.id.refresh);
		refreshButton.setVisibility(View.INVISIBLE);
		
		// Read before DemoListTask is created, because the task receives this result.
		mNetworkAvailability = isNetworkAvailable();
		Utils.netToast(this);
		mSharedPreferences = getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mNetworkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		
		SysApplication.getInstance().addActivity(this);
		new DemoListTask(mNetworkAvailability, this, randSerialNo).execute();
		prepareView();

	}
	/**
	 * Walks the networks from getAllNetworkInfo and stops at the first one in CONNECTED state,
	 * returning true. Returns false when none is connected or the array is empty. The EDGE check
	 * sets mbEdgeConn and looks only at that first connected network.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info[] = connectivity.getAllNetworkInfo();
		boolean res = false;
		for (int i = 0; i < info.length; i++) {
			if (info[i].getState().equals(NetworkInfo.State.CONNECTED)) {
				info[i].getTypeName();
				if (info[i].getTypeName().equalsIgnoreCase("mobile")
						&& info[i].getSubtypeName().equalsIgnoreCase("EDGE")) {
					mbEdgeConn = true;
				}
				res = true;
				break;
			}
		}
		return res;
	}
	
	public void setloginStatus(boolean bLoginStat) {
		this.mbLoginStat = bLoginStat;
	}
	
	/**
	 * Reports the EDGE flag recorded by isNetworkAvailable during onCreate.
	 */
	public boolean getIsEDGE() {
		return this.mbEdgeConn;
	}
	
	/**
	 * Creates both managers, wires the back header and list listeners, and restores the saved
	 * position. Called from onCreate after the layout is set.
	 */
	public void prepareView(){
		courseManager = new CourseManager(this);
		this.lessonManager = new LessonManager(this);
		mExpandableListView = (ExpandableListView) findViewById(R.id.expandableCourseListView);
		this.backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener back = new View.OnClickListener() {
			public void onClick(View v) {

				// Moves up one level. The parent is looked up by getParentid, becomes current, and
				// is saved with group position 0 before the list is rebuilt for it. A null parent
				// leaves currCourse null, so the next back press finishes the activity.
				if (currCourse != null) {
					Course parentCourse = courseManager.get(currCourse.getParentid());
				    if(parentCourse==null){
				    	backHeader.setImageResource(R.drawable.btn_back_style);
					}else {
						backHeader.setImageResource(R.drawable.btn_back_style);				    	
				    }
				    currCourse = parentCourse;
				    saveSharePerences(0, currCourse);
				    mExpandableListView.setAdapter(new CourseExpandableAdapter(currCourse,
							DemoCourseActivity.this));
					
				} else{
					backHeader.setImageResource(R.drawable.btn_back_style);
					finish();
				}
                
			}
		};
		backHeader.setOnClickListener(back);

		// findRootPid supplies the default when no course id has been saved.
		int courseid=this.mSharedPreferences.getInt("AllCourseId", courseManager.findRootPid() );
		Boolean savePath=this.mSharedPreferences.getBoolean("savePath", false);
		if(this.isRefresh)
			savePath=false;
		// Example: with savePath true and a saved id equal to findRootPid, the root course becomes
		// current and the header shows the logo. Any other saved id shows the back icon instead.
		if (savePath){
			this.currCourse=courseManager.get(courseid);
			if (courseid==this.courseManager.findRootPid()) {
				backHeader.setImageResource(R.drawable.logo);
			} else {
				backHeader.setImageResource(R.drawable.btn_back_style); 				
			}
		} 
		// When savePath is false, currCourse is still null here, and the adapter is built for that
		// null course.
		mExpandableListView.setAdapter(new CourseExpandableAdapter(currCourse,	this));
		if(savePath){
			try {
				// A saved index of -1 means nothing to restore. Any exception from expandGroup is
				// ignored and the list stays as built.
				int groupPos=this.mSharedPreferences.getInt("AllCoursePos", -1);
				if(groupPos!=-1 ){
					this.mExpandableListView.expandGroup(groupPos);
				}
			} catch (Exception e) {
			}
			

		}
		// One-shot flag: the first group of the top-level list is opened once, then the flag is
		// cleared. The expand listener is attached only further down, so this expansion and the
		// restore above do not trigger a drill-down.
		if (EastStudy.ISDEMO==true) {
			try {
				if(this.currCourse==null)
					mExpandableListView.expandGroup(0);
			} catch (Exception e) {
			}
			EastStudy.ISDEMO=false;
		}
		
		mExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
                  // The cast relies on the list wrapping its adapter in a HeaderViewListAdapter.
                  // The item is read through that wrapper by flat position.
                  HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) mExpandableListView
                          .getAdapter();
                  Course course = (Course) headerViewListAdapter.getItem(position);
                  // A leaf value of 1 marks a course that is not drilled into. Unlike the expand
                  // path, this path does not save the position.
                  if (course != null && course.getLeaf() != 1) {
                          currCourse = course;
                          mExpandableListView.setAdapter(new CourseExpandableAdapter(currCourse,	DemoCourseActivity.this));
                  } 
				
        
			}
		});
		this.mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
                // Converts the group index into a flat list position, so getItemAtPosition returns
                // that group's Course.
                long packedPosition = ExpandableListView
                        .getPackedPositionForGroup(groupPosition);
                int flatListPosition = mExpandableListView
                        .getFlatListPosition(packedPosition);
				Course course = (Course)mExpandableListView.getItemAtPosition(flatListPosition);
			
				// A course id of -1 shows the logo in the header; every other course shows the
				// back icon.
				if (course!=null&&course.get_id()==-1) {
					backHeader.setImageResource(R.drawable.logo);
				}else {
					backHeader.setImageResource(R.drawable.btn_back_style);				
				}
				
				// Expanding a non-leaf group saves it, makes it current and replaces the adapter
				// with one rooted at that course. The new adapter replaces the list that was just
				// expanded.
				if(course != null && course.getLeaf() != 1){
			    	saveSharePerences(groupPosition, course);
					currCourse=course;
					mExpandableListView.setAdapter(new CourseExpandableAdapter(
							currCourse, DemoCourseActivity.this));
				} else if(course != null && course.getLeaf() != 1){
				}
			}

		});
		this.mExpandableListView
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					public void onGroupCollapse(int arg0) {
					}

				});
	}
	/**
	 * Writes both keys in one commit. A null course writes nothing, and "savePath" is never set
	 * here.
	 */
	private void saveSharePerences(int groupPosition, Course course){	
		if (course!=null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("AllCoursePos", groupPosition);
			editor.putInt("AllCourseId", course.get_id());
			editor.commit();
		}
			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of BACK is handled. The event is always consumed and routed through
		// the back header's click handler.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(currCourse == null){
			   this.ShowExitdialog();
			}
			if (backHeader != null) {
				backHeader.performClick();
			} else {
				this.ShowExitdialog();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	protected void ShowExitdialog() 
	{
	}

	/**
	 * EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without the extra marks the network
	 * as available.
	 */
	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = false;
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					noConnectivity = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					mNetworkAvailability = !noConnectivity;
				}
			}
		}
	};
	
	protected void onDestroy(){
		super.onDestroy();
		// lessonManager is created in prepareView during onCreate, so it exists by the time this
		// runs.
		if (this.mbLoginStat)
			lessonManager.cancelDownload();
		unregisterReceiver(mNetworkReceiver);
	}
}

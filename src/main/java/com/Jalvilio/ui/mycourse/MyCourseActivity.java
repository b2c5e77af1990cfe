/*
 * Hosts the course list and moves through the course tree, where currCourse null means the root
 * level. Each move replaces the list's adapter with a new CourseExpandableAdapter for currCourse.
 * The backHeader tap goes up to the parent, and expanding a non-leaf group goes down into it. The
 * current course id and group position are stored in the "eaststudy" preferences and restored on
 * start when "savePath" is true. Back at the root offers an exit dialog that can also wipe all
 * downloads.
 */
package com.Jalvilio.ui.mycourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Course;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.CourseManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.util.Utils;

import java.io.File;

public class MyCourseActivity extends Activity {
	
	public CourseManager courseManager;
	public LessonManager lessonManager;
	private ImageView backHeader;
	/**
	 * Null means the root listing, where the adapter adds the synthetic recent-downloads group.
	 */
	private Course currCourse;
	private TextView mTitleView;
	private SharedPreferences mSharedPreferences;
	ExpandableListView mExpandableListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allcourse_activity);
		prepareView();
		// Registered with SysApplication so its exit() can close this activity.
		SysApplication.getInstance().addActivity(this);		
	}
	
	
	private void prepareView() {
		mSharedPreferences = this.getSharedPreferences(
				"eaststudy", Context.MODE_PRIVATE);
		
		mTitleView = (TextView)findViewById(R.id.title_text);
		mTitleView.setText(R.string.category_mycourse);
		
		courseManager = new CourseManager(this);
		lessonManager = new LessonManager(this);
		
		mExpandableListView = (ExpandableListView)findViewById(R.id.expandableCourseListView);
		
		// 回退按钮
		backHeader=(ImageView)findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.logo);
		
		// The parent lookup returns null above the top course, which sets currCourse to null and
		// shows the root listing. The adapter's delete handler also triggers this listener.
		View.OnClickListener back=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if (currCourse!=null){
	    			Course parentCourse=courseManager.get(currCourse.getParentid());
	    			if (parentCourse==null)
	    			   backHeader.setImageResource(R.drawable.logo);
	    			else
	    				backHeader.setImageResource(R.drawable.btn_back_style);    				
	    			currCourse=parentCourse;
	    			// When the parent is null, saveSharePerences does nothing, so the stored id
	    			// keeps the level just left.
	    			saveSharePerences(0,currCourse);
	    			 mExpandableListView.setAdapter(new CourseExpandableAdapter(currCourse,MyCourseActivity.this));	    				
	    		}else{
	    			backHeader.setImageResource(R.drawable.logo);
		    	}
			}
		};
 		
		backHeader.setOnClickListener(back);
		
		
		// 第一次进入界面，加载跟目录
		int courseid=this.mSharedPreferences.getInt("MyCourseId",courseManager.findRootPid());
		Boolean savePath=this.mSharedPreferences.getBoolean("savePath", false);
		// Without savePath, currCourse stays null and the root listing is shown.
		if(savePath){
			currCourse=courseManager.get(courseid);
			if (courseid==courseManager.findRootPid())
				backHeader.setImageResource(R.drawable.logo);
			else if (currCourse!=null && currCourse.getParentid()==0)
				backHeader.setImageResource(R.drawable.logo);
			else
				backHeader.setImageResource(R.drawable.btn_back_style);	   			
		}				
		mExpandableListView.setAdapter(new CourseExpandableAdapter(currCourse,MyCourseActivity.this));
		
		if(savePath){
			try{
				// This expands before the expand listener is attached, so restoring a position
				// opens the group without navigating into it; -1 means nothing was stored and any
				// exception is ignored.
				int groupPos=this.mSharedPreferences.getInt("MyCoursePos", -1);
				if(groupPos!=-1)
		            mExpandableListView.expandGroup(groupPos);
	        }catch(Exception ex){}
		}
		
		
	    // 展开非叶子课程时进入该课程
		
	    mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // The course is read back through the flat position. A non-leaf course saves its
            // position and id, becomes currCourse and gets a new adapter, while a leaf expands in
            // place to show its lessons.
            public void onGroupExpand(int groupPosition)  {
            	 long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                 int flatListPosition = mExpandableListView.getFlatListPosition(packedPosition);
                 Course course =(Course)mExpandableListView.getItemAtPosition(flatListPosition);
                 // The logo icon stands for the synthetic recent-downloads group; every other
                 // group switches the icon to the back style.
                 if (course!=null && course.get_id()==-1)
                	 backHeader.setImageResource(R.drawable.logo);
                 else
                	 backHeader.setImageResource(R.drawable.btn_back_style);
                	
                 if (course!=null && course.getLeaf()!=1)
                 {
                	     saveSharePerences(groupPosition,course);
                	     currCourse=course;
                	     mExpandableListView.setAdapter(new CourseExpandableAdapter(currCourse,MyCourseActivity.this));
                 } 
                 else
                 {
                	 if (course!=null && course.getLeaf()!=1)
                	 {
                	 }
                 }
                 
            }
	    });
	    
	    mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int i) {
            }
	    });
	    
	    
	}
	
	/**
	 * A null course is ignored, and commit writes synchronously.
	 */
	private void saveSharePerences(int groupPosition,Course course){
		if(course!=null){	
		    SharedPreferences.Editor editor=mSharedPreferences.edit();
		    editor.putInt("MyCoursePos", groupPosition);
		    editor.putInt("MyCourseId", course.get_id());
			editor.commit();
		}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is always consumed, so back never finishes the activity directly. At the root
        // it shows the exit dialog and still taps backHeader, which there only resets the icon.
        if (keyCode == KeyEvent.KEYCODE_BACK && 
                event.getRepeatCount() == 0) {
             
             if (currCourse==null)
             {
            	 ShowExitdialog();
             }
             backHeader.performClick();
             
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    protected void ShowExitdialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("确定要退出吗?");
    	builder.setTitle("提示");
    	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	
    	    	// 是否保存下载内容
    	    	Boolean saveDownload=MyCourseActivity.this.mSharedPreferences.getBoolean("saveDownload",true);
    	    	if(!saveDownload){
    	    		//清空数据库
    	    		try{
	    	    		ContentResolver resolver =getContentResolver();
	   	                // Clears both download tables, resets every lesson's status to 0 and
	   	                // deletes the download folder; any failure is printed and the exit still
	   	                // proceeds.
	   	                resolver.delete(Downloads.Execute.CONTENT_URI, null, null);
	    	            resolver.delete(Downloads.Success.CONTENT_URI, null, null);
	    	            
	    	            ContentValues update = new ContentValues();
                        update.put("status", 0);
                        resolver.update(Downloads.Lesson.LESSON_URI, update, null,null);
	    	            
	    	            //删除文件夹
	    	            File f=new File(EastStudy.DOWNLOAD_PATH);
	   	                Utils.deleteDir(f);
    	    		
    	    		}catch(Exception e){
    	    			e.printStackTrace();
    	    		}
        	        
    	    	}
    	        dialog.dismiss();
    	      // 完全退出，关闭程序 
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
		// Cancels pending downloads through LessonManager before the activity is torn down.
		lessonManager.cancelDownload();
		
		super.onDestroy();
	}
}

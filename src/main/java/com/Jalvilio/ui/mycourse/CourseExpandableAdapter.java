/*
 * Shows the user's courses as expandable groups and each leaf course's lessons as children, for
 * use only inside MyCourseActivity. With a null course it builds the root view: a synthetic "最新下载"
 * group with id -1 holding recently cached lessons, followed by the root's child courses. With a
 * course, the groups are that course's children. Each lesson row wires a delete icon, which asks
 * for confirmation and removes download records and the file, and a play icon, which decrypts the
 * file on a background task and then opens VideoPlayerActivity with the decrypted path.
 */
package com.Jalvilio.ui.mycourse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.bean.Course;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.manager.CourseManager;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.ui.download.OnDeleteListener;
import com.Jalvilio.util.Utils;
import com.Jalvilio.video.MyVideoDec;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CourseExpandableAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Group rows; in the root case index 0 is always the synthetic id -1 entry.
	 */
	public List<Course> group;
	/**
	 * Scratch list overwritten by every getChildrenCount and getChild call, so it only holds the
	 * lessons of the last group looked up.
	 */
	public List<Lesson> children;
	public DownloadManager downloadManager;
	public CourseManager courseManager; 
	public LessonManager lessonManager; 
	public Course course ;
	private final OnDeleteListener mDeleteListener=new OnDeleteListener();
	/**
	 * The constructor casts its Context to MyCourseActivity, so any other Context type throws
	 * ClassCastException.
	 */
	public MyCourseActivity context;
	public boolean isExpand;
	/**
	 * Stays null if MyVideoDec construction throws; DecryptVideo then throws inside
	 * doInBackground's catch, which yields an empty string and the "deleted" dialog.
	 */
	private MyVideoDec vd;
	/**
	 * Loaded once per adapter, so new downloads appear only after the activity installs a fresh
	 * adapter.
	 */
	private List<Lesson> cacheLessons;
	public CourseExpandableAdapter(Course course,Context context){
		this.course=course;
		this.context=(MyCourseActivity)context;
		this.courseManager=new CourseManager(context);
		this.lessonManager=new LessonManager(context);
	    downloadManager=DownloadManager.getInstance(context, EastStudy.maxThreadCount);
	    // Defaults to the root pid and is replaced by the course's own id when a course is given,
	    // so groups are always children of the shown level.
	    int pid = courseManager.findRootPid();
	    if (course!=null)
	    {
	    	pid=course.get_id();
	    }
		// The synthetic group gets leaf 1 so getChildrenCount does not return 0 for it, as it does
		// for non-leaf courses.
		if (course==null){
			group = new ArrayList<Course>();
			Course nc = new Course();
			nc.set_id(-1);
			nc.setName("最新下载");
			nc.setLeaf(1);
			group.add(nc);
			List<Course> courses = courseManager.findMyCourseByPid(pid);
			group.addAll(courses);
		}else{
			group =  courseManager.findMyCourseByPid(pid);
		}
		
	    try{
	    	vd=new MyVideoDec(context);
		  }catch(Exception ex){}
		
		cacheLessons = lessonManager.listMyNew();
	}
	
	/** 
     * 获取组的个数 
     */ 
	@Override
	public int getGroupCount() {
		 
		// A null or empty list gives 0 groups.
		return group!=null&&group.size()>0 ? group.size() : 0;
	}

	/**
	 * Non-leaf courses (leaf 0) report no children, so expanding them shows nothing here; the
	 * activity's expand listener navigates into them instead. Lessons are re-queried from
	 * LessonManager on every call.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		
		int count = 0;
		Course course = getGroup(groupPosition);
		if (course==null||course.get_id()==null)
			return count;
		if (course.getLeaf()==0)
			return count;
	    
		if (course.get_id()==-1)
		{
			children = cacheLessons;
		}
		else
		{
			children = lessonManager.findMyLessonByCid(course.get_id());
		}
		
		if (children!=null&&children.size()>0 ) 
			count=children.size();
		return count;
	}

	@Override
	public Course getGroup(int groupPosition) {
		 
		Course course = null;
        // Out-of-range positions return null instead of throwing.
        if( group!=null && group.size()!=0 && group.size()>groupPosition ){
            course = group.get(groupPosition);
        }
        return course;
	}

	@Override
	public Lesson getChild(int groupPosition, int childPosition) {
		 
		Lesson lesson = null;
		 Course course = getGroup(groupPosition);
		 if (course==null||course.get_id()==null)
				return null;
		 if (course.get_id()==-1)
			{
				children = cacheLessons;
			}else{
				children = lessonManager.findMyLessonByCid(getGroup(groupPosition).get_id());
			}
         if( children.size()!=0 && children.size()>=childPosition ){
                lesson = children.get(childPosition);
         }
        return lesson;
	}

	@Override
	public long getGroupId(int groupPosition) {
		 
		// Ids are plain positions and hasStableIds is false; getChildId also returns the group
		// position, so every child of a group shares one id.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		 
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, 
			boolean isExpanded, 
			View convertView, 
			ViewGroup parent) {
		    // Rows are recycled through a GroupHolder kept in the view's tag, so findViewById runs
		    // only when a new row is inflated.
		    LayoutInflater groupInflate = LayoutInflater.from(context);   
		    GroupHolder groupHolder; 
		    
	        if( convertView == null ){
	        	convertView =LayoutInflater.from(context).inflate(R.layout.list_group_item, null);
	            groupHolder = new GroupHolder();
	            groupHolder.img = (ImageView)convertView.findViewById(R.id.tag_img);
	            groupHolder.title = (TextView)convertView.findViewById(R.id.title_view);
	            convertView.setTag(groupHolder);
	        }else{
	            groupHolder = (GroupHolder)convertView.getTag();
	        }
	        groupHolder.img.setImageResource(R.drawable.list_indecator_button);
	        
	        if (convertView==null)
		    {
		    	convertView=(LinearLayout)groupInflate.inflate(R.layout.list_child_item,null);
		    }
	        
	        // The arrow icon follows the expanded state on every bind, because a recycled row may
	        // carry the other state.
	        if (!isExpanded){
				groupHolder.img.setImageResource(R.drawable.list_indecator_button);
			}
			else{
				groupHolder.img.setImageResource(R.drawable.list_indecator_button_down);
			}
			Course course = group.get(groupPosition);
			
			// The count comes from CourseManager, except for the synthetic group, which uses the
			// cached list size; e.g. 3 cached lessons give the title "最新下载（3）".
			int childNum = courseManager.getMyCourseChildNum(course);
			if (course.get_id()==-1)
			{
				childNum=cacheLessons.size();
			}
		    String countText="（"+childNum+"）";
			groupHolder.title.setText(course.getName()+countText);
			
	        return convertView;
	}

	/**
	 * This has no holder pattern; the three views are looked up again on each bind.
	 */
	@Override
	public View getChildView(int groupPosition, 
			int childPosition, 
			boolean isLastChild, 
			View convertView, 
			ViewGroup parent) {
		    LayoutInflater childInflater = LayoutInflater.from(context);   			
		    if (convertView==null)
		    {
		    	convertView = (LinearLayout)childInflater.inflate(R.layout.list_child_item, null);
		    }
			TextView textView = (TextView)convertView.findViewById(R.id.textView1);
			TextView teacherView=(TextView)convertView.findViewById(R.id.textView3);
			ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
			Lesson lesson = getChild(groupPosition, childPosition);
			if (lesson!=null)
			{
				textView.setText(lesson.getName());
				// The teacher text is cleared first, so a recycled row never shows the previous
				// lesson's teacher when the lookup finds none.
				teacherView.setText("");
				
			      // Failures while loading the teacher or image are swallowed, and the row keeps
			      // its name.
			      try{
						Course lessonCourse=courseManager.get(lesson.getCourse_id());
						if (lessonCourse!=null && !lessonCourse.getTeacherid().equals(""))
						{
						    teacherView.setText("主讲教师 ："+lessonCourse.getTeacherid());
						}
						// 获取图片
							Utils.getImage(context, lesson.getPhoto(), image);
					  }catch(Exception ex){}
			}
			
			
		    bindDownloadView(convertView,lesson,context);
	    
		    Course course = getGroup(groupPosition);
			 // This must run after bindDownloadView: it hides the delete icon that binding may
			 // have shown, so lessons in the synthetic group cannot be deleted from here.
			 if (course.getName().equals("最新下载")){
				ImageView iv=(ImageView)convertView.findViewById(R.id.imageView3);
				iv.setVisibility(ImageView.INVISIBLE);
			}

	        return convertView;		 
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		 
		return false;
	}
	/**
	 * The delete icon is reset to INVISIBLE before the status check because rows are recycled; it
	 * becomes visible only for STATUS_SUCCESSFUL.
	 */
	private void bindDownloadView(View entryView,final Lesson lesson,final MyCourseActivity context)
	{
            ImageView downIconView=(ImageView) entryView.findViewById(R.id.imageView2);
            ImageView delIconView= (ImageView) entryView.findViewById(R.id.imageView3);
            delIconView.setVisibility(ImageView.INVISIBLE);
	    // Right button
	    switch (lesson.getStatus()) {
	        case EastStudy.STATUS_SUCCESSFUL: // ready to play
	            delIconView.setVisibility(ImageView.VISIBLE);
	            break;
	        default:
	           
	            break;
	    }
	    
	    delIconView.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				
				try{
					// Errors from path lookup or from building the dialog are swallowed, so a
					// failing tap does nothing.
					deleteLesson(lesson.get_id(),lessonManager.getFilePathName(lesson.get_id()));
				}catch(Exception ex){}
			}
		});
	    
       downIconView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				 // Only a successfully downloaded lesson reacts to a tap; every other status falls
				 // through with no action.
				 switch (lesson.getStatus()) {
			    // ready to play
			        case EastStudy.STATUS_SUCCESSFUL: {
			    		
			    		String  uri =lessonManager.getFilePathName(lesson.get_id());
			    		try{
			    			int fsize=lessonManager.getFileSize(lesson.get_id());
			    			File file =new File(uri);
			    			// A stored size of 0 skips the check; otherwise any mismatch, e.g.
			    			// 1000 stored against 900 on disk, shows the "damaged" toast and
			    			// breaks out of the switch without playing.
			    			if(fsize!=0 && fsize!=file.length()){
			    				Toast.makeText(context, "课件已损坏,请重新下载", Toast.LENGTH_SHORT).show();
			    				break;
			    			}
			    			
			    		}catch(Exception e){}
			    		
			    		if(uri!=null){
			    			// The global playing id is set before decryption starts, not after
			    			// playback begins.
			    			EastStudy.PLAYING_LESSON_ID = lesson.get_id();
			    			
			    			DecryptTask task=new DecryptTask(context);
			    			task.execute(uri);
			    		}
			        	
			            break;
			        }
			    }
			}
		});
		
	}
	

	private void playingDecrpyLesson(String uri) {
		// The decrypted path, not the downloaded file's path, is passed as the "playingUri" extra.
		Intent intent = new Intent(this.context, VideoPlayerActivity.class);
		intent.putExtra("playingUri", uri);
		context.startActivity(intent);
	}
	/**
	 * On confirm it deletes the _id rows from both the Execute and Success tables, cancels any
	 * download, deletes the file, then taps the activity's backHeader; that listener moves to the
	 * parent course and installs a new adapter when a course is open.
	 */
	public void deleteLesson(final long id,final String filename){
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(R.string.title_delete_confirm);
	    builder.setMessage(R.string.message_delete_confirm);
	    Resources res=context.getResources();
	    
		this.mDeleteListener.setParam(id,filename, context);
	    builder.setPositiveButton(
	            res.getString(android.R.string.ok),
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    ContentResolver resolver =context.getContentResolver();
	                    resolver.delete(Downloads.Execute.CONTENT_URI,"_id=" + id, null);
	                    resolver.delete(Downloads.Success.CONTENT_URI,"_id=" + id, null);
	                    lessonManager.cancelDownload(id);
	                    File f=new File(filename);
	                    f.delete();
	                    
	                    // 重新加载本课程列表
	                    try{
	                    	ImageView backHeader=(ImageView)context.findViewById(R.id.backHeader);
	                    	backHeader.performClick();
		                }catch(Exception ex){}	
	                    
	                }
	            });
	    builder.setNegativeButton(
	            res.getString(android.R.string.cancel),
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            }).create().show();
	    
	}
	
	/**
	 * onPreExecute shows a non-cancelable indeterminate dialog, doInBackground decrypts the path,
	 * and onPostExecute closes the dialog and either plays the result or reports an error.
	 */
	private class DecryptTask extends AsyncTask<String, Long, String>{

        private ProgressDialog mProgressDialog;
        private MyCourseActivity ctx;
        public DecryptTask(MyCourseActivity context) {
        	ctx=context;
        }
        @Override
        protected void onPostExecute(String strUri) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            
            // An empty string means decryption failed or returned nothing, and it is reported as a
            // deleted file.
            if (strUri.equals(""))
            {
            	Resources res=ctx.getResources();
            	AlertDialog.Builder lgbuilder = new AlertDialog.Builder(ctx);
		     	lgbuilder.setTitle(R.string.ERROR_TIP);
		     	lgbuilder.setMessage("该课件已被删除！");
		     	lgbuilder.setPositiveButton(
		     			res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which){
		                            dialog.dismiss();
		                        }
		                    }).create().show();
            }else{
            playingDecrpyLesson(strUri);
            }
        }

        @Override
        protected void onPreExecute(){
            Resources res = ctx.getResources();
            mProgressDialog = ProgressDialog.show(ctx,res.getString(R.string.video_title),
                    res.getString(R.string.video_message), true, false);
        }

		@Override
		protected String doInBackground(String... prarms) {
			
		    String decFileName="";
			try {
				decFileName = vd.DecryptVideo(prarms[0]);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
	        return decFileName;
		}
    }
	
	/**
	 * Holds a group row's views so recycled rows skip findViewById.
	 */
	class GroupHolder{
	    ImageView img;
	    TextView title;
	}
}

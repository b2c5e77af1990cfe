/*
 * Backs an expandable list in which each group is a Course under a demo parent id and each child
 * is a Lesson found for that course. Group rows show the course name with a child count; child
 * rows show the lesson, its teacher and one action button. The button's icon and click behaviour
 * follow the lesson's status. Pending or failed lessons go through network checks and an optional
 * confirm dialog into the DownloadManager. Finished ones are size-checked, decrypted off the main
 * thread by DecryptTask using the shared decoder vd, and played in VideoPlayerActivity. The
 * children field is overwritten by every count or child lookup.
 */
package com.Jalvilio.ui.democourse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.bean.Course;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.manager.CourseManager;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.util.Utils;
import com.Jalvilio.video.MyVideoDec;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述:课程栏目的展开列表适配器
 */
public class CourseExpandableAdapter extends BaseExpandableListAdapter {
	public  List<Course> group;
	public  List<Lesson> children;
	public  Course course;
	public DownloadManager downloadManager;
	public  CourseManager courseManager ;
	public LessonManager lessonManager;
	private MyVideoDec vd = null;
	public DemoCourseActivity context;
	public boolean isExpand;
	private SharedPreferences mSharedPreferences;
	private static final String TAG = "main";
	
	/**
	 * The context must be a DemoCourseActivity, since it is cast to one. Groups are the courses
	 * whose demo pid is the given course's id, or the root demo pid when course is null.
	 */
	public CourseExpandableAdapter(Course course,Context context){
		this.course = course;
		this.context = (DemoCourseActivity) context;
		courseManager = new CourseManager(context); 
		lessonManager = new LessonManager(context);	
		mSharedPreferences = context.getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
		downloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
		int pid = courseManager.findRootDemoPid();
		// 列表根目录设置
		if (course != null) {
			pid = course.get_id();
		}

		// Only the null-course case copies into a new ArrayList; otherwise the manager's list is
		// kept as returned.
		if (course == null) {
			group = new ArrayList<Course>();
			List<Course> lc = courseManager.findByDemoPid(pid);
			group.addAll(lc);
		} else {
			group = courseManager.findByDemoPid(pid);
		}
		
		//解码器初始化
		try {
			// If construction throws, vd stays null; DecryptTask's catch then returns an empty
			// name, which onPostExecute reports as a deleted lesson.
			vd = new MyVideoDec(context);
		} catch (Exception e) {
		}
	}	
	
	
	@Override
	public int getGroupCount()
	{
		// A null or empty group gives 0.
		return ((group == null) || (group.size() <= 0) ? 0 : group.size()) ;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{ 
		// Only leaf courses (getLeaf() != 0) have children, and they are queried fresh on each
		// call. For example, a leaf course with 3 lessons gives 3 and a non-leaf course gives 0.
		int count = 0;
		Course c = getGroup(groupPosition);
		if (c != null && c.get_id() != null) {
			if (c.getLeaf() != 0) {
				children = lessonManager.findByDemoCid(c.get_id());
				if (children != null && children.size() > 0) {
					count = children.size();
				}
			}
		} 
			
		return count;
	} 
	 

	@Override
	public Course getGroup(int groupPosition)
	{
		Course c = null;
		// Returns null for a position past the end instead of throwing.
		if (group != null && group.size() != 0 && group.size() > groupPosition) {
			c = group.get(groupPosition);
		}
		return c;
	}

	@Override
	public Lesson getChild(int groupPosition, int childPosition)
	{
		Lesson lesson = null;
		Course c = getGroup(groupPosition);
		if (c != null && c.get_id() != null) {
			// Re-queries the lessons on every call, so each child row triggers a lookup; unlike
			// getChildrenCount, it does not check getLeaf().
			children = lessonManager.findByDemoCid(getGroup(groupPosition).get_id());
			if (children.size() != 0 && children.size() > childPosition) {
				lesson = children.get(childPosition);
			}
		}
		
		return lesson;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Every child reports its group's position as its id, so siblings share one id;
		// hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		GroupHolder groupHolder;
		// Recycled rows reuse the GroupHolder stored as the view tag, avoiding repeated
		// findViewById calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_group_item, null);
			groupHolder = new GroupHolder();
			groupHolder.img = (ImageView) convertView.findViewById(R.id.tag_img);
			groupHolder.title = (TextView) convertView.findViewById(R.id.title_view);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		
		groupHolder.img.setImageResource(R.drawable.list_indecator_button);
		if (convertView == null)
		{ 
			convertView = (LinearLayout) inflater.inflate(R.layout.list_child_item, null);
		}
		
		// The indicator icon follows the expanded state each time the row is bound.
		if (!isExpanded)
		{ 
			groupHolder.img.setImageResource(R.drawable.list_indecator_button);
		} else { 
			groupHolder.img.setImageResource(R.drawable.list_indecator_button_down);
		}
		
		Course c = this.group.get(groupPosition);
		// The count comes from courseManager.getChildNum, not getChildrenCount; for example,
		// "Math" with 4 children shows as "Math（4）".
		int childNum = this.courseManager.getChildNum(c);	 
		String cn = "（" + childNum + "）";
		groupHolder.title.setText(c.getName() + cn);
		return convertView;
	}
 
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{ 
			convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_child_item, null);
		}
		
		TextView textView = (TextView) convertView.findViewById(R.id.textView1);
		TextView textView3 = (TextView) convertView.findViewById(R.id.textView3);
		ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
		
		Lesson l = this.getChild(groupPosition, childPosition);
		if (l != null) {
			textView.setText(l.getName());
			// Cleared first so a recycled row doesn't keep the previous lesson's teacher text.
			textView3.setText("");
			try {
				Course teacherCourse = courseManager.get(l.getCourse_id());
				// Teacher text shows only when the lesson's course exists and has a non-empty
				// teacherid; any exception here leaves the name set and skips the rest.
				if (teacherCourse != null && !teacherCourse.getTeacherid().equals("")) {
					textView3.setText("主讲教师 ：" + teacherCourse.getTeacherid());
				}
				
				Utils.getImage(context, l.getPhoto(), image);
			} catch (Exception e) {
			} 
		}
			 
		bindDownloadView(convertView, l, context);
		return convertView;
	}
	
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Children cannot be selected; interaction goes through the row's buttons.
		return false;
	}

	
	
	// 分组项的视图缓存
	class GroupHolder {
		ImageView img;
		TextView title;
	}
	

	/**
	 * True as soon as any network reports connected; false if none do.
	 */
	private boolean isNetworkAvailable()
	{
		boolean result = true;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo[] allnetInfo = manager.getAllNetworkInfo();
		for (int i = 0; i < allnetInfo.length; ++i)
		{
			if (allnetInfo[i].isConnected())
			{
				return result;
			}
		}
		result = false;
		return result;
	}
	
	
	private void bindDownloadView(View view, final Lesson l, DemoCourseActivity acAct) {
		final ImageView download = (ImageView)view.findViewById(R.id.imageView2);
		ImageView del = (ImageView)view.findViewById(R.id.imageView3);
		del.setVisibility(View.INVISIBLE);
		
		// 按课件状态显示下载/播放按钮
		switch (l.getStatus()) {
		// Other status values leave whatever icon the recycled view last had.
		case EastStudy.STATUS_FAILED:
		case EastStudy.STATUS_PENDING:
			download.setImageResource(R.drawable.download_but_background);
			break;
		case EastStudy.STATUS_PAUSED:
			download.setImageResource(R.drawable.downloading_but_background);
			break;
		case EastStudy.STATUS_RUNNING:
			download.setImageResource(R.drawable.downloading_but_background);
			break;
		case EastStudy.STATUS_SUCCESSFUL:
			download.setImageResource(R.drawable.play_but_background);
			break;
		}

		del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				lessonManager.delete(l.get_id());
			}

		});

		download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Status is read at click time, so a lesson that download() moved to RUNNING no
				// longer starts a download; running and paused lessons do nothing.
				switch (l.getStatus()) {
				case EastStudy.STATUS_FAILED:
				case EastStudy.STATUS_PENDING:
					if (!isNetworkAvailable()) {
						Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT).show();
					} else if (context.getIsEDGE()) { 
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("将使用2G/3G网络进行连接，会产生高额流量费用，是否继续?");
						builder.setTitle("提示");
						builder.setPositiveButton("确认",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										startDownLessonFile();
									}
								});

						builder.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();

									}
								});

						builder.create().show();

				
					} else {
						startDownLessonFile();
					}

					break;
				case EastStudy.STATUS_SUCCESSFUL:
					String uri = lessonManager.getFilePathName(l.get_id());

					try {
	                    // A recorded size of 0 skips the check. Otherwise a mismatch, such as 2048
	                    // bytes recorded against a 1000-byte file, shows the corrupted toast and
	                    // breaks out of the switch without playing. An exception here skips the
	                    // check, and playback continues.
	                    int size = lessonManager.getFileSize(l.get_id());
						File f = new File(uri);
                        // 文件大小与记录不符时视为已损坏
                        if (size != 0 && size != f.length()) {
                            Toast.makeText(context, "课件已损坏,请重新下载", Toast.LENGTH_SHORT).show();
                            break;
                        }
					
                    } catch (Exception e) {
					
					}
		
					// Set before decryption starts; nothing plays if the path is null.
					EastStudy.PLAYING_LESSON_ID = l.get_id();
					if (uri != null) {
						DecryptTask decryptTask = new DecryptTask(context);
						decryptTask.execute(uri);
					}
				break;
				}
			}



			private void download(final Lesson l, final DemoCourseActivity acAct) {
				// An empty actual URL leaves the lesson untouched. Otherwise the resolved URL is
				// stored on the lesson, which is then queued and marked RUNNING, and the new
				// status is persisted.
				String url = Utils.GetActualUrl(l.getUrl());
				if (!url.equals("")) {
					//设置地址
					l.setUrl(url);
					downloadManager.execute(l);
					l.setStatus(EastStudy.STATUS_RUNNING);
					lessonManager.updateStatus(l);
				}
			}



			private void startDownLessonFile() {
				final Resources res = context.getResources();	
				// The confirm dialog shows until the user ticks its checkbox. The stored value is
				// the checkbox negated, so ticking it saves false and later clicks download
				// directly.
				boolean isDownloadConfirm = mSharedPreferences.getBoolean("downloadConfirm", true);
				if(isDownloadConfirm){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.download_title);
					builder.setView(LayoutInflater.from(context).inflate(R.layout.download_confirm, null));
					builder.setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The icon changes before download() is called.
							download.setImageResource(R.drawable.downloadxq_but_background);
							Dialog dlg = (Dialog) dialog;
							dialog.dismiss();
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.putBoolean("downloadConfirm", !((Checkable) (dlg.findViewById(R.id.download_confirm_check))).isChecked());
							editor.commit();
							download(l, acAct);
						}

					}).setNegativeButton(res.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
					{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}

					}).create().show();
				
				}else{ 
					download.setImageResource(R.drawable.downloadxq_but_background);
					download(l, acAct); 
				} 
			}
		});
	}



	
	/**
	 * Shows a non-cancelable indeterminate progress dialog and decrypts the file at the given path
	 * on a background thread with vd. An empty result is reported as a deleted lesson; otherwise
	 * playback starts with the decrypted path.
	 */
	private class DecryptTask extends AsyncTask<String, Long,String> {

		private DemoCourseActivity ctx;
		private ProgressDialog mProgressDialog;
 		
		public DecryptTask(DemoCourseActivity context) {
			ctx = context;
		}

		@Override
		protected void onPostExecute(String strUri) {
			mProgressDialog.dismiss(); 
			mProgressDialog = null;
			if(strUri.equals("")){
				 final Resources res = ctx.getResources();   
					AlertDialog.Builder lgbuilder = new AlertDialog.Builder(ctx);
					lgbuilder.setTitle(R.string.ERROR_TIP); 
					lgbuilder.setMessage("该课件已被删除");		 
					lgbuilder.setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}else{
				playingDecrpyLesson(strUri);
			}
 
		}

		@Override
		protected void onPreExecute() {
			final Resources res = ctx.getResources();  
			mProgressDialog = ProgressDialog.show(ctx,res.getString(R.string.video_title),res.getString(R.string.video_message), true, false);			 
		}  
 
		@Override
		protected String doInBackground(String... prarms) { 
			String decFileName =""; 
			try {
				// Any failure yields the empty string, which onPostExecute treats as a deleted
				// lesson.
				decFileName = vd.DecryptVideo(prarms[0]); 
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return decFileName;
		}

	
	}  


	
	/**
	 * Hands the decrypted path to VideoPlayerActivity as the "playingUri" extra.
	 */
	private void playingDecrpyLesson(String uri) {	
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("playingUri", uri);
		context.startActivity(intent);
		
	}
}

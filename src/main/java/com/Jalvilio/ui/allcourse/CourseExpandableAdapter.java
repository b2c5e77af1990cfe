/*
 * Adapter for a two-level expandable list: groups are the courses under a given parent course, or
 * under the root when no course is given, and children are that course's lessons, loaded from
 * LessonManager on each query. A group with id -1 takes the demo lessons cached in the constructor
 * instead. Each child row shows the lesson's name, teacher and image, plus a button whose icon and
 * click action follow the lesson's download status. A failed lesson goes through a network check,
 * a mobile-data warning and an optional confirm dialog before the download starts. A finished
 * lesson is size-checked, decrypted in DecryptTask and handed to the video player. The pending,
 * paused and running states switch the host tab bar to tab index 3.
 */
package com.Jalvilio.ui.allcourse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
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
 * 
 * 课程的扩展适配器,以支持树型结构
 * 
 * 
 */

public class CourseExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Holds the "downloadConfirm" flag in the "eaststudy" preferences; startDownLessonFile reads
	 * it and the confirm dialog's OK button writes it.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Parent course whose sub-courses form the groups; null selects the root level.
	 */
	public Course course;
	public AllCourseActivity context;
	public boolean isExpand;
	public List<Course> group;
	/**
	 * Lesson list from the latest getChildrenCount or getChild call; each call overwrites it, so
	 * it only reflects the group queried last.
	 */
	public List<Lesson> children;
	public CourseManager courseManager;
	public LessonManager lessonManager;
	public DownloadManager downloadManager;
	private MyVideoDec vd;
	private static final String TAG = "main";
	/**
	 * Demo lessons, loaded once in the constructor and used as the children of any group whose id
	 * is -1.
	 */
	private List<Lesson> cacheLessons;

	/**
	 * course 为null的时候，表示父目录，按原始数据来显示就可以
	 * 
	 * @param course
	 *            某个课程目录
	 */
	public CourseExpandableAdapter(Course course, Context context) {
		this.course = course;
		// The cast means the context must be an AllCourseActivity; any other Context throws
		// ClassCastException here.
		this.context = (AllCourseActivity) context;
		courseManager = new CourseManager(context);
		lessonManager = new LessonManager(context);
		mSharedPreferences = context.getSharedPreferences("eaststudy", Context.MODE_PRIVATE);		
		downloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
		int pid;
		if(course!=null){
			pid = course.get_id();
		}else{
			pid = courseManager.findRootPid();
		}
		
		// At the root, the groups are all courses under the root pid; otherwise findByPidPath also
		// receives the course path to select them.
		if (course == null) {
			group = new ArrayList<Course>();
			List<Course> lc= courseManager.findByPid(pid);
			group.addAll(lc);
		} else {
			group = courseManager.findByPidPath(pid, course.getPath());
		}
		try{
			vd = new MyVideoDec(context);
		}catch (Exception e) {
			
		}
		// Loaded only here, so changes to the demo lessons show up only in a newly built adapter.
		cacheLessons = lessonManager.listDemo();
	}

	public int getGroupCount() {
		if (group == null || group.size() <= 0)
			return 0;
		return group.size();
	}

	/**
	 * A group has children only when its id is non-null and its leaf flag is nonzero; a group with
	 * leaf 0 reports 0 even if lessons exist for its id. Lessons are queried again on every call.
	 */
	public int getChildrenCount(int groupPosition) {
		Course c = getGroup(groupPosition);		
		if(c == null || c.get_id()==null || c.getLeaf() == 0)
			return 0;
		// Id -1 marks the demo group, which is served from cacheLessons instead of a query.
		if(c.get_id() == -1){
			children = cacheLessons;
		}else{
			children = lessonManager.findByCid(c.get_id());
		}
		if (children == null || children.size() <= 0)
			return 0;
		else
			return children.size();
	}

	/**
	 * Returns null for positions at or past the end, e.g. position 3 when there are 3 groups,
	 * rather than throwing.
	 */
	public Course getGroup(int groupPosition) {
		Course c = null;
		if (group == null || group.size() == 0 || group.size() <= groupPosition)
			return c;
		else
			c = group.get(groupPosition);
		return c;
	}

	/**
	 * Unlike getChildrenCount, this does not check the leaf flag; it queries the lessons again for
	 * each row.
	 */
	public Lesson getChild(int groupPosition, int childPosition) {
		Lesson lesson = null;
		Course c = getGroup(groupPosition);
		if(c == null || c.get_id()==null){
			return lesson;
		}
		if(c.get_id() == -1){
			children = cacheLessons;
		}else{
			children = lessonManager.findByCid(getGroup(groupPosition).get_id());
		}		
		if (children.size() == 0 || children.size() <= childPosition)
			return lesson;
		else
			return children.get(childPosition);

	}

	/**
	 * Ids are plain positions; hasStableIds returning false tells the list not to rely on them
	 * across data changes.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition;
	}

	public boolean hasStableIds() {

		return false;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded,
			View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		GroupHolder groupHolder;
		// Reuses the recycled row through the GroupHolder stored as its tag, inflating a new row
		// only when none is given.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_group_item,
					null);
			groupHolder = new GroupHolder();
			groupHolder.img = (ImageView) view.findViewById(R.id.tag_img);
			groupHolder.title = (TextView) view.findViewById(R.id.title_view);
			view.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) view.getTag();
		}
		groupHolder.img.setImageResource(R.drawable.list_indecator_button);
		if (view == null)
			view = (LinearLayout) inflater.inflate(R.layout.list_child_item,
					null);
		// The indicator shows the down arrow while the group is expanded and the plain arrow
		// otherwise.
		if (!isExpanded)
			groupHolder.img
					.setImageResource(R.drawable.list_indecator_button);
		else
			groupHolder.img
					.setImageResource(R.drawable.list_indecator_button_down);

		Course c = group.get(groupPosition);		
		// The count is appended in full-width brackets, so a group "Math" with 4 children reads
		// "Math（4）"; for the demo group the count is replaced by the cached demo list's size.
		int childNum = courseManager.getChildNum(c);
		if(c.get_id() == -1){
			childNum = cacheLessons.size();
		}		
		String cn = "（" + childNum + "）";
		groupHolder.title.setText(c.getName()+cn);

		return view;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		if (view == null) {
			view = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.list_child_item, null);
		}
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		TextView textView3 = (TextView) view.findViewById(R.id.textView3);

		ImageView image = (ImageView) view.findViewById(R.id.imageView1);

		Lesson l = getChild(groupPosition, childPosition);
		if (l != null) {
			textView.setText(l.getName());
			// Cleared first so a recycled row does not keep the teacher line of an earlier lesson.
			textView3.setText("");
			try {
				Course course2 = courseManager.get(l.getCourse_id());
				// The teacher line is set only when the lesson's course is found and its teacher
				// id is non-empty.
				if (course2 != null && !course2.getTeacherid().equals("")) {
					textView3.setText("主讲教师 ："
							+ course2.getTeacherid());
				}
				Utils.getImage(context, l.getPhoto(), image);
			} catch (Exception e) {

			}
		}

		// The download button is bound for every row from the lesson's current status.
		bindDownloadView(view, l, context);

		return view;

	}

	/**
	 * Rows themselves are not selectable; all interaction goes through the button listeners.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return false;
	}

	/**
	 * 绑定所有操作的监听
	 * */
	private void bindDownloadView(View convertView, final Lesson l,
			final AllCourseActivity acAct) {

		final ImageView download = (ImageView) convertView
				.findViewById(R.id.imageView2);
		ImageView del = (ImageView) convertView.findViewById(R.id.imageView3);
		// The delete button is hidden in this list, so its listener gets no clicks while it stays
		// invisible.
		del.setVisibility(View.INVISIBLE);
		// Failed and pending show the download icon, paused and running the in-progress icon, and
		// successful the play icon; any other status leaves the recycled row's image as it was.
		switch (l.getStatus()) {
		case EastStudy.STATUS_FAILED:
		case EastStudy.STATUS_PENDING:
			download.setImageResource(R.drawable.download_but_background);
			break;
		case EastStudy.STATUS_PAUSED:
			download.setImageResource(R.drawable.downloadxq_but_background);
			break;
		case EastStudy.STATUS_RUNNING:
			download.setImageResource(R.drawable.downloadxq_but_background);
			break;
		case EastStudy.STATUS_SUCCESSFUL:
			download.setImageResource(R.drawable.play_but_background);
			break;
		default:
			break;
		}
		del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lessonManager.delete(l.get_id());
			}
		});
		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The status is read at click time, so a change made after binding still picks the
				// right branch.
				switch (l.getStatus()) {
				case EastStudy.STATUS_FAILED:
					// Without any connected network, only a toast is shown; when the activity
					// reports an EDGE connection, the user must confirm the mobile-data warning
					// before startDownLessonFile runs.
					if (!isNetworkAvailable()) {
						Toast.makeText(context, "网络不可用,请确认网络连接!",
								Toast.LENGTH_SHORT).show();
						break;
					}
					if(context.getIsEDGE()){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("将使用2G/3G网络进行连接，会产生高额流量费用，是否继续?");
						builder.setTitle("提示");
						builder.setPositiveButton("确认",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startDownLessonFile();
									}
								});
						builder.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}else{
						startDownLessonFile();
					}
					break;
				// Paused, pending and running lessons all switch the parent TabActivity to tab
				// index 3, so this activity must be hosted inside a TabActivity.
				case EastStudy.STATUS_PAUSED:
					TabActivity tab = (TabActivity) acAct
							.getParent();
							tab.getTabWidget()
									.getChildTabViewAt(3).performClick();
					break;
				case EastStudy.STATUS_PENDING:
					TabActivity tab3 = (TabActivity) acAct
							.getParent();
					tab3.getTabWidget()
							.getChildTabViewAt(3).performClick();
					break;
				case EastStudy.STATUS_RUNNING:
					TabActivity tab1 = (TabActivity) acAct
							.getParent();
					tab1.getTabWidget()
							.getChildTabViewAt(3).performClick();
					break;
				case EastStudy.STATUS_SUCCESSFUL:
					String uri = lessonManager.getFilePathName(l.get_id());
					try{
						int size = lessonManager.getFileSize(l.get_id());
						File f = new File(uri);
						// A stored size of 0 skips the check; otherwise a mismatch, e.g. 1000
						// stored against 800 bytes on disk, shows a toast and stops playback. An
						// exception during the check falls through to playback.
						if(size!=0 && size!=f.length()){
							Toast.makeText(context, "课件已损坏,请重新下载", Toast.LENGTH_SHORT).show();
							break;
						}
						
					}catch (Exception e) {
						
					}				
					// Recorded as the playing lesson before decryption starts.
					EastStudy.PLAYING_LESSON_ID = l.get_id();
					if(uri!=null){												
						new DecryptTask(context).execute(uri);
					}
					break;
				default:
					break;
				}

			}

			private void download(Lesson l,
					final AllCourseActivity acAct) {
				// An empty resolved URL means nothing happens; otherwise the resolved URL replaces
				// the lesson's own, the download is queued, and the running status is set and
				// persisted.
				String url = Utils.GetActualUrl(l.getUrl());
				if (!url.equals("")) {
					l.setUrl(url);
					downloadManager.execute(l);
					l.setStatus(EastStudy.STATUS_RUNNING);
					lessonManager.updateStatus(l);

				}
			}

			private void startDownLessonFile() {
				Resources res = context.getResources();
				final boolean isDownloadConfirm = mSharedPreferences
						.getBoolean("downloadConfirm", true);
				// The preference defaults to true, so the dialog appears until the user opts out;
				// when it is off, the download starts right away.
				if (isDownloadConfirm) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);

					builder.setTitle(R.string.download_title);
					builder.setView(LayoutInflater.from(context).inflate(R.layout.download_confirm,null));
					builder.setPositiveButton(res.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									download.setImageResource(R.drawable.downloadxq_but_background);
									Dialog dlg = (Dialog) dialog;
									dialog.dismiss();
									TabActivity tab = (TabActivity) acAct
											.getParent();
									tab.getTabWidget()
											.getChildTabViewAt(3).performClick();
									SharedPreferences.Editor editor = mSharedPreferences
											.edit();
									// Stores the inverse of the checkbox, so ticking it sets
									// downloadConfirm to false and later downloads skip the
									// dialog.
									editor.putBoolean("downloadConfirm",
											!((Checkable)dlg.findViewById(R.id.download_confirm_check)).isChecked());
									editor.commit();
									download(l, acAct);
								}
							});
					builder.setNegativeButton(res.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					}).create().show();
				} else {
					download.setImageResource(R.drawable.downloadxq_but_background);
					download(l, acAct);
				}
			}
		});

	}

	/**
	 * Caches the indicator and title views of a group row, kept as the row's tag.
	 */
	class GroupHolder {
		ImageView img;
		TextView title;
	}

	private void playingDecrpyLesson(String uri) {
		// Passes the decrypted file path to the player under the "playingUri" extra.
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("playingUri", uri);
		context.startActivity(intent);
	}

	/**
	 * 检测网络是否可用
	 */
	private boolean isNetworkAvailable() {
		// Returns true as soon as any network from getAllNetworkInfo is connected, and false when
		// none is, including an empty array.
		boolean available = true;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		available = false;
		NetworkInfo[] info = manager.getAllNetworkInfo();
		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				available = true;
				break;
			}
		}
		return available;
	}

	/**
	 * Shows a blocking progress dialog, decrypts the file off the UI thread, then either plays the
	 * result or reports an error; an empty string signals failure.
	 */
	private class DecryptTask extends AsyncTask<String, Long, String> {

		private ProgressDialog mProgressDialog;
		private AllCourseActivity ctx;

		public DecryptTask(AllCourseActivity context) {
			ctx = context;
		}

		@Override
		protected void onPostExecute(String strUri) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// An empty result is reported with a message that the lesson has been deleted, and
			// nothing is played.
			if(strUri.equals("")){
				Resources res = ctx.getResources();
				AlertDialog.Builder lgbuilder = new AlertDialog.Builder(ctx);
				lgbuilder.setTitle(R.string.ERROR_TIP);
				lgbuilder.setMessage("该课件已被删除");
				lgbuilder.setPositiveButton(res.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).create().show();
			}else{
				playingDecrpyLesson(strUri);
			}			
		}

		@Override
		protected void onPreExecute() {
			Resources res = ctx.getResources();
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			mProgressDialog = ProgressDialog.show(ctx,
					res.getString(R.string.video_title),
					res.getString(R.string.video_message), true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			
			
			// Any exception thrown while decrypting, including one from a decoder that failed to
			// build, leaves this empty string as the result.
			String decFileName="";
			try {
				decFileName = vd.DecryptVideo(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return decFileName;
		}
	}

}

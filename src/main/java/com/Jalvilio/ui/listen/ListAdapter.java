/*
 * Binds listening-history Records to rows showing the lesson name, last-study date, resume
 * position, total length and a cover image looked up through LessonManager. Tapping a row's play
 * icon checks the lesson file against its recorded size. It then stores the lesson id in
 * EastStudy.PLAYING_LESSON_ID and starts a DecryptTask. The task decrypts on a background thread
 * with the shared MyVideoDec behind a non-cancelable progress dialog. It then opens
 * VideoPlayerActivity with the decrypted path, or shows an error dialog when decryption produced
 * "".
 */
package com.Jalvilio.ui.listen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.bean.Record;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.util.DateUtil;
import com.Jalvilio.util.Utils;
import com.Jalvilio.video.MyVideoDec;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ListAdapter extends BaseAdapter{
	ListenListActivity context;
	List<Record> list;
	private LayoutInflater mInflater;
	private MyVideoDec videoDec;
	private LessonManager lessonManager;
	public ListAdapter(ListenListActivity context, List<Record> list){
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		// If construction fails, videoDec stays null; each later decryption then throws inside
		// doInBackground's catch and ends in the error dialog.
		try {
			videoDec = new MyVideoDec(this.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		lessonManager = new LessonManager(this.context);
	}
	@Override
	public int getCount() {
		// A null list is shown as empty rather than failing.
		return list != null ? list.size() : 0;
	}

	@Override
	public Record getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered; reused rows get every field
			// and listener reset below.
			convertView = mInflater.inflate(R.layout.listen_item, null);
		}
		final Record record = getItem(position);
		TextView nameView = (TextView) convertView.findViewById(R.id.item_id);
		TextView lastTimeView = (TextView) convertView.findViewById(R.id.item_time_id);
		TextView timeView = (TextView) convertView.findViewById(R.id.listen_time_id);
		ImageView play = (ImageView) convertView.findViewById(R.id.imageView2);
		ImageView image = (ImageView)convertView.findViewById(R.id.imageView1);
		String date = DateUtil.toString(new Date(record.getDate()), null);
		nameView.setText(record.getName());
		lastTimeView.setText("上次学习:"+date);
		String time ;
		// Times are in milliseconds; under a minute they show as seconds, otherwise as whole
		// minutes truncated. For example, 59000 gives 59秒 and 125000 gives 2分钟, dropping 5 s.
		if(record.getTime()/1000/60==0){
			time = record.getTime()/1000+"秒";
		}else{
			time = record.getTime()/1000/60+"分钟";
		}
		String total ;
		if(record.getTotal()/1000/60==0){
			total = record.getTotal()/1000+"秒";
		}else{
			total = record.getTotal()/1000/60+"分钟";
		}
		Lesson lesson = lessonManager.get(record.getLesson_id());
		Utils.getImage(context, lesson.getPhoto(), image);
		timeView.setText("上次学习至:"+time+"    总学时:"+total);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null path means the lesson was deleted or is still downloading; this is
				// handled after the size check.
				String uri = lessonManager.getFilePathName(record.getLesson_id());
				try {
					// A stored size of 0 skips the check; any other mismatch with the file's
					// length means a partial or damaged file. Exceptions here, such as new
					// File(null), are swallowed so that the null check still runs.
					int fileSize = lessonManager.getFileSize(record.getLesson_id());
					File f = new File(uri);
					if(fileSize!=0&&fileSize!=f.length()){
						Toast.makeText(context, "课件已损坏,请重新下载", Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
				}
				if(uri!=null){
					EastStudy.PLAYING_LESSON_ID = record.getLesson_id();
					// A new task is made per tap, because an AsyncTask instance can execute only
					// once.
					new DecryptTask(context).execute(uri);
				}else{
					Toast.makeText(context, "课件已被删除或正在下载", Toast.LENGTH_SHORT).show();
				}	
			}
		});
		return convertView;
	}
	private void playingDecrpyLesson(String strUri) {
		Intent playIntent = new Intent(context, VideoPlayerActivity.class);
		playIntent.putExtra("playingUri", strUri);
		context.startActivity(playIntent);
	}
	private class DecryptTask extends AsyncTask<String, Long, String> {
		private ProgressDialog mProgressDialog;
		private ListenListActivity ctx;

		public DecryptTask(ListenListActivity context) {
			this.ctx = context;
		}

		@Override
		protected void onPostExecute(String strUri) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// An empty string is the failure signal: doInBackground returns its initial "" when
			// DecryptVideo throws.
			if (strUri.equals("")) {
				Resources res = ctx.getResources();
				AlertDialog.Builder lgbuilder = new AlertDialog.Builder(ctx);
				lgbuilder.setTitle(R.string.ERROR_TIP);
				lgbuilder.setMessage("该课件已被删除！");
				lgbuilder.setPositiveButton(res.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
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
			Resources res = ctx.getResources();
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			mProgressDialog = ProgressDialog.show(ctx,
					res.getString(R.string.video_title),
					res.getString(R.string.video_message), true, false);
		}

		@Override
		protected String doInBackground(String... prarms) {
			String decFileName = "";
			try {
				decFileName = videoDec.DecryptVideo(prarms[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return decFileName;

		}
	}
}

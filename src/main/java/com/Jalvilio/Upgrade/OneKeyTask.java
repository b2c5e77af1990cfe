/*
 * Queues into the shared DownloadManager every lesson that LessonManager reports as not yet
 * downloaded. Each stored address is first resolved to its real download address on the background
 * thread. The number of queued lessons is passed to onPostExecute, which closes the progress
 * dialog and reports the number in a toast.
 */
package com.Jalvilio.Upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.util.Utils;

import java.util.List;

/**
 * 一键下载: 把所有未下载的课程课时 (首页角标的数目) 加入下载队列
 */
public class OneKeyTask extends AsyncTask<Void, Void, Integer> {

	private Context context;
	private LessonManager lessonManager;
	private DownloadManager downloadManager;
	private ProgressDialog mProgressDialog;

	public OneKeyTask(Context context) {
		this.context = context;
		lessonManager = new LessonManager(context);
		downloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(context, "一键下载", "正在添加下载任务...", true, false);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int count = 0;
		List<Lesson> lessons = lessonManager.listUnDownload();
		for (Lesson l : lessons) {
			// 取得课件的实际下载地址
			String url = Utils.GetActualUrl(l.getUrl());
			// Lessons whose address resolves to "" are skipped and not counted; for example, 5
			// pending lessons with 2 unresolved give a toast for 3.
			if (!url.equals("")) {
				// The lesson's url is overwritten with the resolved address before it is queued.
				l.setUrl(url);
				downloadManager.execute(l);
				count++;
			}
		}
		return count;
	}

	@Override
	protected void onPostExecute(Integer count) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		if (count > 0) {
			Toast.makeText(context, "已添加" + count + "个课件到下载列表", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "没有需要下载的课件", Toast.LENGTH_SHORT).show();
		}
	}
}

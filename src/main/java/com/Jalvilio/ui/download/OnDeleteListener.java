/*
 * Confirm-button handler for a delete dialog: setParam must be called with the download id, file
 * path and context before the click. onClick removes that id from both download tables, cancels
 * the download through LessonManager and then deletes the file.
 */
package com.Jalvilio.ui.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;

import com.Jalvilio.bean.Downloads;
import com.Jalvilio.manager.LessonManager;

import java.io.File;

/**
 * 删除确认框的确定按钮: 删除课时的下载记录, 取消下载, 删除文件
 */
public class OnDeleteListener implements DialogInterface.OnClickListener {

	private long id;
	private String path;
	private Context context;

	public void setParam(long id, String path, Context context) {
		this.id = id;
		this.path = path;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ContentResolver resolver = context.getContentResolver();
		String[] args = { String.valueOf(id) };
		resolver.delete(Downloads.Execute.CONTENT_URI, "_id = ?", args);
		resolver.delete(Downloads.Success.CONTENT_URI, "_id = ?", args);
		new LessonManager(context).cancelDownload(id);
		// With a null path only the records and the download are removed.
		if (path != null) {
			new File(path).delete();
		}
	}
}

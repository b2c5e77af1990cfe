/*
 * Drives the in-app upgrade as a chain of messages on the main thread. NEW_VERSION shows the
 * notice dialog; accepting it opens a progress dialog and starts a worker thread. The worker
 * downloads Constans.APK_UPDATE_URL into EastStudy.DOWNLOAD_PATH and posts DOWNLOADING
 * percentages, then DOWNLOAD_FINISH or DOWNLOAD_FAILED, back to this handler. handleMessage
 * updates the bar, closes the dialog, and either launches the package installer or shows a failure
 * toast; the cancel button only sets cancelUpdate, which the worker checks between reads.
 */
package com.Jalvilio.Upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Jalvilio.Constans;
import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 新版本提示: 收到消息 1 时询问是否更新, 确认后下载 Constans.APK_UPDATE_URL 并安装
 */
public class UpdateHandler extends Handler {

	/** 有新版本 */
	static final int NEW_VERSION = 1;
	/** 下载进度 (arg1 为百分比) */
	private static final int DOWNLOADING = 2;
	/** 下载完成 */
	private static final int DOWNLOAD_FINISH = 3;
	/** 下载失败 */
	private static final int DOWNLOAD_FAILED = 4;

	private Context context;
	private AlertDialog mDownloadDialog;
	private ProgressBar mProgress;
	/**
	 * Written on the UI thread by the cancel button and read by the download thread, which is why
	 * it is volatile.
	 */
	private volatile boolean cancelUpdate = false;
	private File apkFile;

	public UpdateHandler(Context context) {
		// Binding to the main looper makes handleMessage run on the UI thread, even though
		// downloadApk sends its messages from its own thread.
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case NEW_VERSION:
			showNoticeDialog();
			break;
		// mProgress and mDownloadDialog are set in showDownloadDialog before the thread starts, so
		// the download messages always find them.
		case DOWNLOADING:
			mProgress.setProgress(msg.arg1);
			break;
		case DOWNLOAD_FINISH:
			mDownloadDialog.dismiss();
			installApk();
			break;
		case DOWNLOAD_FAILED:
			mDownloadDialog.dismiss();
			Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).create();
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		// Reset before the thread starts, so an earlier cancel does not stop a new download.
		cancelUpdate = false;
		apkFile = new File(EastStudy.DOWNLOAD_PATH, EastStudy.APK_NAME);
		new Thread() {
			@Override
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(Constans.APK_UPDATE_URL).openConnection();
			conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			int length = conn.getContentLength();
			is = conn.getInputStream();
			apkFile.getParentFile().mkdirs();
			fos = new FileOutputStream(apkFile);
			int count = 0;
			byte[] buf = new byte[4096];
			int n;
			// cancelUpdate is checked before each 4096-byte read, so a cancel takes effect within
			// one chunk.
			while (!cancelUpdate && (n = is.read(buf)) != -1) {
				fos.write(buf, 0, n);
				count += n;
				if (length > 0) {
					// The percentage is computed in long so count * 100 cannot overflow int on
					// files above about 21 MB; for example, 2048 of 8192 bytes gives 25. No
					// progress is sent when the server gives no length (-1).
					obtainMessage(DOWNLOADING, (int) (count * 100L / length), 0).sendToTarget();
				}
			}
			// Closed here so the file is complete before DOWNLOAD_FINISH triggers the install;
			// setting it to null keeps the finally block from closing it again.
			fos.close();
			fos = null;
			// After a cancel no message is sent, because the cancel button has already dismissed
			// the dialog; the same holds for the failure path below.
			if (!cancelUpdate) {
				sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!cancelUpdate) {
				sendEmptyMessage(DOWNLOAD_FAILED);
			}
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 打开下载的 APK 进行安装
	 */
	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}

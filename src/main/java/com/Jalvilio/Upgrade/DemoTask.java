/*
 * Downloads the demo lesson list as XML in the background and passes the parsed document to
 * LessonManager.updateDemoTable. A progress dialog is shown meanwhile. The dialog appears only if
 * the network was reachable when the task was built, and onPostExecute closes it whether or not
 * the request succeeded. The context must be an AllCourseActivity, since the constructor casts it.
 */
package com.Jalvilio.Upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.ui.allcourse.AllCourseActivity;
import com.Jalvilio.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DemoTask extends AsyncTask<Void, Void, String> {

	private boolean mNetworkAvailable;
	private AllCourseActivity context;
	private LessonManager lessonManager;
	private ProgressDialog mProgressDialog;
	public DownloadManager downloadManager;

	public DemoTask(Context context) {
		mNetworkAvailable = Utils.isNetworkAvailable(context);
		this.context = (AllCourseActivity) context;
		downloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
		lessonManager = new LessonManager(context);
	}

	@Override
	protected void onPreExecute() {
		try {
			if (mNetworkAvailable) {
				Resources res = context.getResources();
				// The arguments true, false make the dialog indeterminate and not cancelable by
				// the user, so only onPostExecute closes it.
				mProgressDialog = ProgressDialog
						.show(context, res.getString(R.string.update_message),
								res.getString(R.string.donwload_status_pedding),
								true, false);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Cleared so a later call does not dismiss the same dialog again.
		mProgressDialog = null;
	}

	@Override
	protected String doInBackground(Void... params) {
		// The request runs even when mNetworkAvailable is false; only the dialog depends on that
		// flag.
		String url = String.format("http://mobile.vendor.example/xmlaction!demoxml.do?tqpadsn=%s", "wendu");
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL xmlUrl = new URL(url);
			conn = (HttpURLConnection) xmlUrl.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(5000);
			conn.connect();

			// Without a 200 status and a positive Content-Length, nothing is parsed and the demo
			// table keeps its current rows.
			if (conn.getResponseCode() == 200 && conn.getContentLength() > 0) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setValidating(false);
				factory.setIgnoringComments(true);
				is = conn.getInputStream();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(is);
				lessonManager.updateDemoTable(doc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// The result is always null; onPostExecute only closes the dialog.
		return null;
	}
}

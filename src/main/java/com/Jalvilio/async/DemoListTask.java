/*
 * Loads the demo course list in the background and refreshes the hosting activity with it. When
 * the network is available, onPreExecute shows a progress dialog. doInBackground then builds a
 * request URL from the newest rows already in the local demo table, parses the XML reply and, on
 * success, inserts or updates rows in the lesson and demo tables. It then queries the two download
 * content URIs. onPostExecute closes the dialog and either calls prepareView on the
 * DemoCourseActivity passed as context or shows the server's error message.
 */
package com.Jalvilio.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.Jalvilio.Constans;
import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.ui.democourse.DemoCourseActivity;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DemoListTask extends AsyncTask<Void, Void, Cursor[]> {

	/**
	 * Fixed at construction, this flag decides whether the dialog is shown and whether any request
	 * is made; when it is false, only the local download queries run.
	 */
	private final boolean mNetworkAvailable;
	private Context context;
	private DBHelper helper;

	/**
	 * Starts true, so a run without network still queries cursors and refreshes the activity; it
	 * becomes false only when the reply lacks SUCCESS value "1".
	 */
	private boolean bGetRet = true;
	private String ErrorMsg = "";

	private ProgressDialog mProgressDialog;

	/**
	 * Set only by the outer catch, which the download and parse never reach because the inner
	 * catch takes their exceptions.
	 */
	boolean connectFailed = false;
	int nLoginRet = 0;

	/**
	 * The DBHelper made here is opened and closed separately by prepareDemoUrl and by each table
	 * update.
	 */
	public DemoListTask(boolean networkAvailable, Context context, String strMac) {
		this.mNetworkAvailable = networkAvailable;
		this.context = context;
		helper = new DBHelper(context);
	}

	protected void onPostExecute(Cursor[] cur) {

		// A failed run still falls through to the bGetRet branch below, because bGetRet stays
		// true, so prepareView is called even though the result is null.
		if (connectFailed) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			mProgressDialog = null;

			// The value 3 sends the run to the update path instead of the failure toast.
			if (nLoginRet == 3) {
				try {
					Utils.get(context, EastStudy.updateUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, "加载数据失败", Toast.LENGTH_SHORT).show();
			}
		}

		if (mNetworkAvailable) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}

		/** 在加载过后 无论网络状态怎样 执行返回事件 显示页面 */
		if (bGetRet) {
			// This cast requires the context to be a DemoCourseActivity; isRefresh is set before
			// prepareView so that the view can read it.
			DemoCourseActivity aca = (DemoCourseActivity) this.context;
			aca.isRefresh = true;
			aca.prepareView();
		} else {

			Resources res = context.getResources();

			AlertDialog.Builder lgbuilder = new AlertDialog.Builder(context);
			lgbuilder.setTitle(R.string.ERROR_TIP);
			lgbuilder.setMessage(ErrorMsg);
			lgbuilder.setPositiveButton(
					res.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();

		}
	}

	protected void onPreExecute() {

		// The dialog is indeterminate and not cancelable, so it stays until onPostExecute
		// dismisses it.
		if (mNetworkAvailable) {
			final Resources res = context.getResources();
			mProgressDialog = ProgressDialog.show(context,
					res.getString(R.string.upgrade_title),
					res.getString(R.string.upgrade_message), true, false);
		}
	}

	@Override
	protected Cursor[] doInBackground(Void... params) {

		if (mNetworkAvailable) {

			InputStream is = null;
			HttpURLConnection connection = null;

			try {

				final String class_url = prepareDemoUrl();
				Utils.log("demo 课程树 " + class_url);

				try {

					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setValidating(false);
					factory.setIgnoringComments(true);

					is = HttpUtil.getInputStream(class_url);

					DocumentBuilder builder = factory.newDocumentBuilder();

					String retVal = "";

					Document document = builder.parse(is);
					// If there are several SUCCESS elements, the value of the last one wins; if
					// there are none, retVal stays empty and the failure branch runs.
					NodeList nl = document.getElementsByTagName("SUCCESS");
					for (int i = 0, ni = nl.getLength(); i < ni; i++) {
						Element element = (Element) nl.item(i);
						retVal = element.getAttribute("value");
					}
					if (retVal.equals("1")) {
						// Each update runs in its own transaction, so a bad course element rolls
						// back only the demo rows, not lessons already committed.
						updateLessonTable(document);
						updateCourseTable(document);
					} else {
						bGetRet = false;

						final NodeList cl = document
								.getElementsByTagName("errormsg");
						for (int i = 0, ni = cl.getLength(); i < ni; i++) {

							Element cElement = (Element) cl.item(i);
							ErrorMsg = cElement.getAttribute("emsg");
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} catch (final Exception e) {
				Log.e("main", "Can not upgrade tables", e);
				connectFailed = true;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (final Exception e) {
					}
				}

				// The return inside finally makes the result null, and it runs after the stream
				// has been closed.
				if (connectFailed) {
					return null;
				}

			}
		}

		// Only slots 2 and 3 are filled; slots 0 and 1 are always null.
		final Cursor[] results = new Cursor[4];
		if (bGetRet) {
			final ContentResolver resolver = context.getContentResolver();
			final Cursor execute = resolver.query(Downloads.Execute.CONTENT_URI,
					Downloads.DOWNLOAD_MANAGER_COLUMNS, null, null, null);
			results[2] = execute;
			final Cursor success = resolver.query(Downloads.Success.CONTENT_URI,
					Downloads.DOWNLOAD_MANAGER_COLUMNS, null, null, null);
			results[3] = success;
		}

		return results;
	}

	private String prepareDemoUrl() {
		int lessonSort = 0;
		int lessonID = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		// On an empty table, MAX yields one row of NULLs, which getInt reads as 0. With max _id 12
		// and max sort_order 5, lessonID is 12 and lessonSort is 5.
		Cursor cursor = db.rawQuery(
				"SELECT MAX(_id),MAX(sort_order) FROM demo ", null);
		if (cursor.moveToNext()) {
			lessonID = cursor.getInt(0);
			lessonSort = cursor.getInt(1);
		}
		cursor.close();
		db.close();

		// The format arguments pass the sort order before the id.
		return String.format(Constans.DEMOLIST_URL,
				SysApplication.getUserId(), SysApplication.getUserName(),
				SysApplication.getLoginId(), lessonSort, lessonID);
	}

	/**
	 * Inserts or updates one lesson row per lesson element, keyed by _id, with type always 2. If
	 * Long.valueOf meets a non-numeric attribute, it throws before setTransactionSuccessful, so
	 * endTransaction rolls back every row of this call.
	 */
	private void updateLessonTable(final Document doc) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		try {
			final NodeList bl = doc.getElementsByTagName("lesson");
			final ContentValues values = new ContentValues();

			db.beginTransaction();

			for (int i = 0, n = bl.getLength(); i < n; i++) {
				final Element bElement = (Element) bl.item(i);
				final String id = bElement.getAttribute("_id");
				values.put("_id", Long.valueOf(id));
				values.put("url", bElement.getAttribute("url"));
				values.put("name", bElement.getAttribute("name"));
				values.put("type", 2);
				values.put("sort_order",
						Long.valueOf(bElement.getAttribute("sort_order")));
				values.put("course_id",
						Long.valueOf(bElement.getAttribute("course_id")));
				values.put("photo", bElement.getAttribute("photo"));
				values.put("lessonid", bElement.getAttribute("lessonid"));

				final Cursor cursor = db.rawQuery(
						"SELECT _id FROM lesson WHERE _id =  " + id, null);
				if (cursor.moveToFirst()) {
					db.update("lesson", values, " _id =" + id, null);
				} else {
					// Status 0 is written only for new rows, so updates keep their stored status.
					// The same ContentValues is reused, which is why status is removed again
					// before the next element.
					values.put("status", 0);
					db.insert("lesson", null, values);
					values.remove("status");

				}
				cursor.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Inserts or updates demo rows from course elements in the same way. Every column except _id
	 * is stored as the attribute string, and each row sets the same keys, so reusing the values
	 * object carries nothing over.
	 */
	private void updateCourseTable(final Document doc) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		try {
			final NodeList bl = doc.getElementsByTagName("course");
			final ContentValues values = new ContentValues();

			db.beginTransaction();

			for (int i = 0, n = bl.getLength(); i < n; i++) {
				final Element bElement = (Element) bl.item(i);
				final String id = bElement.getAttribute("_id");
				values.put("_id", Long.valueOf(id));
				values.put("info", bElement.getAttribute("info"));
				values.put("leaf", bElement.getAttribute("leaf"));
				values.put("name", bElement.getAttribute("name"));
				values.put("parentid", bElement.getAttribute("parentid"));
				values.put("path", bElement.getAttribute("path"));
				values.put("sort_order", bElement.getAttribute("sort_order"));
				values.put("teacherid", bElement.getAttribute("teacherid"));

				final Cursor cursor = db.rawQuery(
						"SELECT _id FROM demo WHERE _id =  " + id, null);
				if (cursor.moveToFirst()) {
					db.update("demo", values, " _id =" + id, null);
				} else {
					db.insert("demo", null, values);
				}
				cursor.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

}

/*
 * Synchronises the full course tree on a background thread. prepareClassUrl builds the request
 * from the local course and lesson ids, so the server returns only newer entries. When SUCCESS is
 * 1, the XML reply is parsed and lessons, then courses, are upserted, each in its own transaction.
 * bGetRet, ErrorMsg and connectFailed carry the outcome to onPostExecute, which on success tells
 * the calling AllCourseActivity to refresh, so the task must be started with that activity as its
 * context.
 */
package com.Jalvilio.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.Jalvilio.Constans;
import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Upgrade;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.ui.allcourse.AllCourseActivity;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.Utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 全部课程树的同步 (DemoListTask 的孪生): 从 CLASSLIST_URL 取新增的课程和课时,
 * 写入表 course 和 lesson (type 1), 然后刷新 AllCourseActivity。
 */
public class ClassListTask extends AsyncTask<Void, Void, Void> {

	private final boolean mNetworkAvailable;
	private Context context;
	private DBHelper helper;

	/**
	 * Starts true, so only an explicit server failure switches to the error dialog; connection
	 * errors leave it true and only add a toast.
	 */
	private boolean bGetRet = true;
	private String ErrorMsg = "";
	/**
	 * Set by any exception, including parse errors and number errors in the table updates, not
	 * only by network errors.
	 */
	boolean connectFailed = false;

	private ProgressDialog mProgressDialog;

	public ClassListTask(boolean networkAvailable, Context context, String strMac) {
		this.mNetworkAvailable = networkAvailable;
		this.context = context;
		helper = new DBHelper(context);
	}

	@Override
	protected void onPreExecute() {
		if (mNetworkAvailable) {
			final Resources res = context.getResources();
			mProgressDialog = ProgressDialog.show(context,
					res.getString(R.string.upgrade_title),
					res.getString(R.string.upgrade_message), true, false);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!mNetworkAvailable) {
			return null;
		}
		InputStream is = null;
		try {
			final String class_url = prepareClassUrl();
			Utils.log("全部课程树 " + class_url);
			is = HttpUtil.getInputStream(class_url);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			String retVal = "";
			NodeList nl = document.getElementsByTagName("SUCCESS");
			for (int i = 0, ni = nl.getLength(); i < ni; i++) {
				retVal = ((Element) nl.item(i)).getAttribute("value");
			}
			// The value of the last SUCCESS element decides; the same last-one-wins rule picks the
			// errormsg below.
			if (retVal.equals("1")) {
				// Lessons are written before courses, and each method commits on its own, so a
				// failure in the course step leaves the lesson updates in place.
				updateLessonTable(document);
				updateCourseTable(document);
			} else {
				bGetRet = false;
				NodeList cl = document.getElementsByTagName("errormsg");
				for (int i = 0, ni = cl.getLength(); i < ni; i++) {
					ErrorMsg = ((Element) cl.item(i)).getAttribute("emsg");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			connectFailed = true;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

		if (connectFailed) {
			Toast.makeText(context, "加载数据失败", Toast.LENGTH_SHORT).show();
		}

		/** 无论网络状态怎样 都显示页面 */
		if (bGetRet) {
			// The cast requires this task to have been created with an AllCourseActivity as its
			// context.
			AllCourseActivity aca = (AllCourseActivity) this.context;
			aca.isRefresh = true;
			aca.prepareView();
		} else {
			new AlertDialog.Builder(context)
					.setTitle(R.string.ERROR_TIP)
					.setMessage(ErrorMsg)
					.setPositiveButton(context.getResources().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * 参数: 用户ID, 本地最大课程ID, 本地最大课时ID (只取新增的)
	 */
	private String prepareClassUrl() {
		long courseId = 0;
		long lessonId = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(Upgrade.UPGRADE_STATEMENT, null);
		// The first row of the query gives the course id and the second gives the lesson id; a
		// missing row leaves 0 in the request.
		if (cursor.moveToNext()) {
			courseId = cursor.getLong(0);
		}
		if (cursor.moveToNext()) {
			lessonId = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return String.format(Constans.CLASSLIST_URL, SysApplication.getUserId(), courseId, lessonId);
	}

	private void updateLessonTable(final Document doc) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		try {
			final NodeList bl = doc.getElementsByTagName(Upgrade.Nodes.LESSON_NODE);
			db.beginTransaction();
			for (int i = 0, n = bl.getLength(); i < n; i++) {
				final Element bElement = (Element) bl.item(i);
				final String id = bElement.getAttribute("_id");
				final ContentValues values = new ContentValues();
				// Long.valueOf throws on an empty or non-numeric attribute. The exception skips
				// setTransactionSuccessful, so endTransaction rolls back the whole batch, and
				// doInBackground sets connectFailed.
				values.put("_id", Long.valueOf(id));
				values.put("url", bElement.getAttribute("url"));
				values.put("name", bElement.getAttribute("name"));
				// Type 1 marks lessons that belong to a course, as opposed to demo lessons.
				values.put("type", 1);
				values.put("sort_order", Long.valueOf(bElement.getAttribute("sort_order")));
				values.put("course_id", Long.valueOf(bElement.getAttribute("course_id")));
				values.put("photo", bElement.getAttribute("photo"));
				values.put("lessonid", bElement.getAttribute("lessonid"));

				// The row is looked up by _id to choose between update and insert, so lessons sent
				// again replace their fields without making duplicates.
				final Cursor cursor = db.rawQuery("SELECT _id FROM lesson WHERE _id = ?", new String[] { id });
				if (cursor.moveToFirst()) {
					db.update("lesson", values, "_id = ?", new String[] { id });
				} else {
					// status is set to 0 only on insert, so an update keeps the local download
					// status of an existing lesson.
					values.put("status", 0);
					db.insert("lesson", null, values);
				}
				cursor.close();
			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; the database is closed
			// in every case.
			db.endTransaction();
			db.close();
		}
	}

	private void updateCourseTable(final Document doc) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		try {
			final NodeList bl = doc.getElementsByTagName(Upgrade.Nodes.COURSE_NODE);
			db.beginTransaction();
			for (int i = 0, n = bl.getLength(); i < n; i++) {
				final Element bElement = (Element) bl.item(i);
				final String id = bElement.getAttribute("_id");
				final ContentValues values = new ContentValues();
				values.put("_id", Long.valueOf(id));
				values.put("info", bElement.getAttribute("info"));
				values.put("leaf", bElement.getAttribute("leaf"));
				values.put("name", bElement.getAttribute("name"));
				values.put("parentid", bElement.getAttribute("parentid"));
				values.put("path", bElement.getAttribute("path"));
				// Unlike the lesson step, course fields other than _id are stored from the raw
				// attribute strings without parsing.
				values.put("sort_order", bElement.getAttribute("sort_order"));
				values.put("teacherid", bElement.getAttribute("teacherid"));

				final Cursor cursor = db.rawQuery("SELECT _id FROM course WHERE _id = ?", new String[] { id });
				if (cursor.moveToFirst()) {
					db.update("course", values, "_id = ?", new String[] { id });
				} else {
					db.insert("course", null, values);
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

/*
 * Fetches the same demo XML as DemoTask on a plain thread, with no dialog, and writes it into the
 * database through Utils.updateDemoTable. A null stream or any exception silently leaves the table
 * as it was.
 */
package com.Jalvilio.Upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.Jalvilio.database.DBHelper;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.Utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DemoThread {

	public static void requestTread(final Context context) {

		Thread requestTread = new Thread() {
			// The helper is built together with the thread object, on the calling thread, and is
			// used later by updateLessonTable.
			DBHelper helper = new DBHelper(context);

			@Override
			public void run() {
				String url = String.format("http://mobile.vendor.example/xmlaction!demoxml.do?tqpadsn=%s", "wendu");
				InputStream is = null;
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setValidating(false);
					factory.setIgnoringComments(true);
					is = HttpUtil.getInputStream(url);
					if (is != null) {
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(is);
						updateLessonTable(doc);
					}
				} catch (Exception e) {
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (Exception e) {
						}
				}
			}

			private void updateLessonTable(Document doc) {
				final SQLiteDatabase db = helper.getWritableDatabase();
				try {
					Utils.updateDemoTable(doc,db);
				} finally {
					// endTransaction is called without a beginTransaction in this method, so this
					// order needs Utils.updateDemoTable to have begun a transaction on db.
					db.endTransaction();
					db.close();
				}
			}
		};
		requestTread.start();
	}

}

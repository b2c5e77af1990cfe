/*
 * Sends a background login request on a new thread and parses the XML reply. When the reply
 * reports success, it stores the returned value under the key "url" through Utils.add. Nothing is
 * returned to the caller and every failure is swallowed silently, so callers cannot tell whether
 * the stored value was refreshed. Each call starts its own thread, so repeated calls can overlap.
 */
package com.Jalvilio.Upgrade;

import android.content.Context;

import com.Jalvilio.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AsyncLoginRunner {
	public static void login(final Context context) {
		Thread welcomeThread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					String url = String.format(
							"http://mobile.vendor.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s",
							"wendu", Utils.getVersion(context));
					URL xmlUrl = new URL(url);
					conn = (HttpURLConnection) xmlUrl.openConnection();
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(3000);
					conn.connect();
					// A reply whose length is unknown or zero is skipped entirely, even with
					// status 200, and the stored value is left as it was.
					if (conn.getResponseCode() == 200
							&& conn.getContentLength() > 0) {
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						factory.setValidating(false);
						factory.setIgnoringComments(true);
						InputStream is = null;
						try {
							is = conn.getInputStream();
							DocumentBuilder builder = factory
									.newDocumentBuilder();
							Document doc = builder.parse(is);
							String res = "";
							NodeList res_node = doc
									.getElementsByTagName("SUCCESS");
							// If several SUCCESS elements appear, only the last one's value
							// attribute counts. With none, res stays empty and the success branch
							// is not taken.
							for (int i = 0, len = res_node.getLength(); i < len; i++) {
								Element e = (Element) res_node.item(i);
								res = e.getAttribute("value");
							}
							if (res.equals("1")) {
								String url_res = "";
								NodeList li = doc.getElementsByTagName("randserial");
								for (int i = 0, len = li.getLength(); i < len; i++) {
									Element elem = (Element) li.item(i);
									url_res = elem.getAttribute("value");
								}
								// An empty or absent randserial attribute leaves the previously
								// stored value untouched.
								if (!"".equals(url_res)) {
									Utils.add(context, "url", url_res);
								}
							}
						} catch (IOException ex) {
						} finally {
							if (is != null) {
								is.close();
							}
						}
					}
				} catch (Exception e) {
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		};
		welcomeThread.start();
	}
}

/*
 * Performs HTTP GETs with 5-second connect and read timeouts and reports every failure as null
 * rather than throwing. getString builds on getInputStream: it reads the whole body as UTF-8 text
 * and closes the stream itself.
 */
package com.Jalvilio.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET 工具: 失败时返回 null, 不抛出受检异常
 */
public class HttpUtil {

	private static final int TIMEOUT = 5000;

	/**
	 * GET 请求, 返回响应体的输入流 (由调用者关闭); 失败返回 null
	 */
	public static InputStream getInputStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 is a failure; the connection is dropped before null is
			// returned.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return conn.getInputStream();
		} catch (Exception e) {
			// Exceptions are logged together with the URL and then turned into null.
			Utils.log("HttpUtil " + url + " " + e);
			return null;
		}
	}

	/**
	 * GET 请求, 返回去掉首尾空白的响应文本; 失败返回 null
	 */
	public static String getString(String url) {
		InputStream is = getInputStream(url);
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the response declares, then trimmed.
			return new String(out.toByteArray(), "UTF-8").trim();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}
}

/*
 * Talks to the server with 15-second timeouts and returns the reply body decoded as UTF-8. getJSON
 * adds URL-encoded parameters to the URL and throws on failure. httpPostData sends an urlencoded
 * form body, and postData sends a multipart body with files; both return null on failure. All
 * three use open to set the timeouts and read to drain the reply and disconnect.
 */
package com.jalvilio.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 与服务器通信：GET 取 json、表单 POST 和文件上传，返回服务器应答的文本
 */
public class ConnectServer {

	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT = 15000;

	/**
	 * 以 GET 方式把参数拼在 url 后请求，返回应答文本
	 */
	public static String getJSON(Map<String, String> params, String url)
			throws Exception {
		StringBuilder sb = new StringBuilder(url);
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// The builder is checked each time, so the first pair gets '?' only if the URL has
				// no query yet and every later pair gets '&'.
				sb.append(sb.indexOf("?") < 0 ? '?' : '&');
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), CHARSET));
			}
		}
		HttpURLConnection conn = open(sb.toString());
		return read(conn);
	}

	/**
	 * 以表单 POST 提交参数，失败时返回 null
	 */
	public static String httpPostData(List<NameValuePair> pairs, String url) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : pairs) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), CHARSET));
			}
			HttpURLConnection conn = open(url);
			// Output must be enabled before getOutputStream, or the connection will not accept a
			// request body.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			// Writing the body sends the request; read then takes the response from the same
			// connection.
			conn.getOutputStream().write(body.toString().getBytes(CHARSET));
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 以 multipart 方式上传参数和文件（不存在的文件不上传），失败时返回 null
	 */
	public static String postData(String url, Map<String, String> params,
			Map<String, File> files) {
		// The boundary includes the current time so that it is unlikely to appear inside a field
		// value or a file.
		String boundary = "----jalvilio" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					// Each parameter becomes one part: a boundary line, Content-Disposition with
					// the field name, a text/plain header, a blank line, the value and a CRLF.
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ e.getKey() + "\"\r\nContent-Type: text/plain; charset=" + CHARSET
							+ "\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes(CHARSET));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> e : files.entrySet()) {
					File file = e.getValue();
					// Null entries and files that do not exist are skipped, and the upload goes on
					// without them.
					if (file == null || !file.exists()) {
						continue;
					}
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ e.getKey() + "\"; filename=\"" + file.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
					FileInputStream in = new FileInputStream(file);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
					// A CRLF ends the file's bytes before the next boundary line.
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			// The closing boundary has two trailing dashes, which ends the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
			out.flush();
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// For error statuses getInputStream throws, so getJSON passes the exception on and the
		// POST methods return null.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();
		return new String(out.toByteArray(), CHARSET);
	}
}

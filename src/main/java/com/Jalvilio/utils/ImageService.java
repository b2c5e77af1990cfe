package com.jalvilio.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片和音频：第一次下载到本地缓存文件，以后直接用缓存，返回缓存文件的 file:// Uri
 */
public class ImageService {

	/**
	 * 取网络图片，返回本地文件的Uri
	 */
	public static Uri getImageTest(String url) throws Exception {
		return Uri.fromFile(getCacheFile(url));
	}

	/**
	 * 取网络音频，返回本地文件的Uri；没有音频地址时返回null
	 */
	public static Uri getAudioTest(String url) throws Exception {
		// A null or empty audio URL gives null rather than an error.
		if (url == null || url.equals("")) {
			return null;
		}
		return Uri.fromFile(getCacheFile(url));
	}

	/** 缓存文件以地址的md5命名；不在缓存中时先下载到临时文件，完整后再改名 */
	private static synchronized File getCacheFile(String url) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "jalvilio/cache");
		dir.mkdirs();
		File file = new File(dir, MD5Util.getMD5(url));
		// An empty file counts as not cached and is downloaded again.
		if (file.exists() && file.length() > 0) {
			return file;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		File temp = new File(dir, file.getName() + ".tmp");
		InputStream in = conn.getInputStream();
		FileOutputStream out = new FileOutputStream(temp);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
			conn.disconnect();
		}
		// The cache name appears only after a complete copy, so a failed download never leaves a
		// partial file under that name.
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new Exception("缓存失败：" + file);
		}
		return file;
	}
}

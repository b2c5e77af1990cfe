/*
 * Saves, loads, downloads and shrinks bitmaps in the EastStudy.ImagePath directory.
 * compressPicture scales an image so its longer side is at most MAX_SIDE, saves it through
 * storeInSD under a name built from the current time and returns its path. getPicture reads such
 * files back by name.
 */
package com.Jalvilio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Jalvilio.bean.EastStudy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片的下载与存取, 目录为 EastStudy.ImagePath
 */
public class ImageUtil {

	/** 压缩后图片的最大边长 */
	private static final int MAX_SIDE = 480;

	/**
	 * 把图片保存到 SD 卡图片目录; 先写临时文件再改名, 读的一方不会读到写了一半的图片
	 */
	public static void storeInSD(Bitmap bitmap, String fileName) {
		if (bitmap == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			File dir = new File(EastStudy.ImagePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The temporary name includes the thread id, so two threads saving the same file name
			// write to different part files.
			File part = new File(dir, fileName + "." + Thread.currentThread().getId() + ".part");
			out = new FileOutputStream(part);
			// PNG is used only for names ending in .png in any case; every other name, .jpg
			// included, is written as JPEG at quality 90.
			Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			bitmap.compress(format, 90, out);
			// The stream is closed before the rename so all bytes are written when the final name
			// appears; out is then set to null so the finally block does not close it again.
			out.close();
			out = null;
			// If the rename fails, the part file is deleted and the caller is not told.
			if (!part.renameTo(new File(dir, fileName))) {
				part.delete();
			}
		} catch (Exception e) {
			Utils.log("storeInSD " + fileName + " " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 从 SD 卡图片目录读取图片, 不存在返回 null
	 */
	public static Bitmap getPicture(String fileName) {
		File f = new File(EastStudy.ImagePath, fileName);
		if (!f.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(f.getPath());
	}

	/**
	 * 下载网络图片
	 */
	public static Bitmap getImageFromUrl(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream is = conn.getInputStream();
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// decodeStream returns null for data it cannot decode; this is turned into an
			// exception, so callers never get a null bitmap.
			if (bitmap == null) {
				throw new Exception("不是图片: " + url);
			}
			return bitmap;
		} finally {
			is.close();
			conn.disconnect();
		}
	}

	/**
	 * 把图片缩小到最大边长 MAX_SIDE 后存入图片目录, 返回文件路径
	 */
	public static String compressPicture(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.max(w, h);
		if (side > MAX_SIDE) {
			// Both sides are scaled by MAX_SIDE / side in integer math; for example, 960x720
			// becomes 480x360.
			bitmap = Bitmap.createScaledBitmap(bitmap, w * MAX_SIDE / side,
					h * MAX_SIDE / side, true);
		}
		String fileName = "chat_" + System.currentTimeMillis() + ".jpg";
		storeInSD(bitmap, fileName);
		return new File(EastStudy.ImagePath, fileName).getPath();
	}
}

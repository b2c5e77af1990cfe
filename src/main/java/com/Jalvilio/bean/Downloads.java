/*
 * Shared constants for the download ContentProvider: the authority, the column list and one
 * content Uri per table. DownloadsProvider maps each Uri path back to its table.
 */
package com.Jalvilio.bean;

import android.net.Uri;

/**
 * 下载管理的 ContentProvider 约定 (DownloadsProvider, 表见 DBHelper)
 */
public final class Downloads {

	public static final String AUTHORITY = "com.Jalvilio.downloads";

	/** 列表列的顺序: 0 _id, 1 status, 2 filename, 3 total_size, 4 lession_name, 5 download_url, 6 course_id, 7 downloaded_size */
	public static final String[] DOWNLOAD_MANAGER_COLUMNS = { "_id", "status", "filename",
			"total_size", "lession_name", "download_url", "course_id", "downloaded_size" };

	/** 正在下载 (表 execute) */
	public static final class Execute {
		/**
		 * These path segments must equal the names DownloadsProvider registers from
		 * DBHelper.EXECUTE_TABLE and SUCCESS_TABLE, or every call on the Uri throws
		 * IllegalArgumentException.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/execute");
	}

	/** 下载完成 (表 success) */
	public static final class Success {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/success");
	}

	/** 课时 (表 lesson) */
	public static final class Lesson {
		public static final Uri LESSON_URI = Uri.parse("content://" + AUTHORITY + "/lesson");
	}

	/**
	 * The constructor is private, so the class only groups constants and is never instantiated.
	 */
	private Downloads() {
	}
}

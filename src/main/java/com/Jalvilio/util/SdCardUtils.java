/*
 * Takes the secondary storage path from the SECONDARY_STORAGE environment variable, using the
 * first entry of its colon-separated list. That storage counts as mounted only when the path is a
 * directory the app can write to.
 */
package com.Jalvilio.util;

import java.io.File;

/**
 * 第二张 SD 卡 (外置卡) 的检测, 路径来自环境变量 SECONDARY_STORAGE
 */
public class SdCardUtils {

	/**
	 * 第二张 SD 卡是否已挂载 (目录存在且可写)
	 */
	public static boolean isSecondSDcardMounted() {
		String path = getSecondExterPath();
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() && dir.canWrite();
	}

	/**
	 * 第二张 SD 卡的路径, 没有时返回 null
	 */
	public static String getSecondExterPath() {
		String paths = System.getenv("SECONDARY_STORAGE");
		if (paths == null || paths.trim().length() == 0) {
			return null;
		}
		return paths.split(":")[0];
	}
}

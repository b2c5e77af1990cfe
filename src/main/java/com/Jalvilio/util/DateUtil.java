/*
 * Formats a Date with a new SimpleDateFormat on each call, using yyyy-MM-dd HH:mm:ss when no
 * pattern is given.
 */
package com.Jalvilio.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 按格式输出日期, pattern 为 null 时用 yyyy-MM-dd HH:mm:ss
	 */
	public static String toString(Date date, String pattern) {
		return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(date);
	}
}

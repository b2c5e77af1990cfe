package com.jalvilio.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把服务器返回文本中的 \\uXXXX 转义还原成字符
 */
public class UnicodeStringChangeUtil {

	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	public static String unicodeToString(String str) {
		Matcher matcher = UNICODE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			char ch = (char) Integer.parseInt(matcher.group(1), 16);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(ch)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}

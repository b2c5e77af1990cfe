package com.jalvilio.views.register;

import java.util.regex.Pattern;

/**
 * 注册用户名的格式检查：手机号或邮箱
 */
public class FormatChecker {
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	/** 11 位、以 1 开头的手机号 */
	public static boolean isMobileNO(String mobiles) {
		return MOBILE.matcher(mobiles).matches();
	}

	public static boolean isEmail(String email) {
		return EMAIL.matcher(email).matches();
	}
}

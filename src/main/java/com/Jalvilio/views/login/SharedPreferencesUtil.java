/*
 * Holds the names of a login preferences file and its token key.
 */
package com.jalvilio.views.login;

/**
 * SharedPreferences的工具类
 */
public class SharedPreferencesUtil {
	
	//SharedPreferences的一些基础数据
	public static final String SHARED_PRE_NAME = "login_info";
	public static final String SHARED_TOKEN = "token";
}

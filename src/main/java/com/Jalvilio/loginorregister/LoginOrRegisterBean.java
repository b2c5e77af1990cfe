/*
 * Response holder that fastjson fills for login and user-info calls, exposing the error code,
 * message, access token and user info through plain getters.
 */
package com.jalvilio.loginorregister;

import com.jalvilio.user.UserInfo;

/**
 * 登录（authorize.html）和用户信息（userinfo.html）接口返回的实体，由fastjson填充。
 * error_code: 0 成功，1 失败，2 个人信息不完整。
 */
public class LoginOrRegisterBean {
	public int error_code;
	public String error_msg;
	public String access_token;
	public UserInfo user_info;

	public int getError_code() {
		return error_code;
	}

	public String getError_msg() {
		return error_msg;
	}

	public String getAccess_token() {
		return access_token;
	}

	public UserInfo getUser_info() {
		return user_info;
	}
}

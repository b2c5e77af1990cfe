/*
 * Parsed reply of the follow request; the adapter treats error_code 0 as success and shows
 * error_msg to the user either way.
 */
package com.jalvilio.views.contacts;

/**
 * 获取取消关注接口信息的bean类
 * 
 *
 */

public class FollowInfo {
	public int error_code;// 状态码
	public String error_msg;// 错误提示信息

	public String getError_msg() {
		return error_msg;
	}

	public int getError_code() {
		return error_code;
	}
}

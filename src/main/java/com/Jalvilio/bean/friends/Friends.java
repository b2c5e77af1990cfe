/*
 * Response holder that fastjson fills with an error code and a list of users.
 */
package com.jalvilio.bean.friends;

import com.jalvilio.user.UserInfo;

import java.util.List;

/**
 * 好友列表（friends.html、usersearch.html），由fastjson填充。
 */
public class Friends {
	public int error_code;
	public List<UserInfo> users;
}

/*
 * Response holder that fastjson fills with an error code and a group list.
 */
package com.jalvilio.bean.groups;

import java.util.List;

/**
 * 圈子列表（groups.html），由fastjson填充。
 */
public class Groups {
	public int error_code;
	public List<Group> groups;
}

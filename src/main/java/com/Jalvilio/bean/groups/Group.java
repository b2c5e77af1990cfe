/*
 * Plain data holder for one group: its id, its name and its member count.
 */
package com.jalvilio.bean.groups;

/**
 * 一个圈子
 */
public class Group {
	public String group_id;
	public String group_name;
	/** 圈子人数 */
	public int group_count;
}

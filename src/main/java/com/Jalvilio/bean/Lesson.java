/*
 * Plain holder for one lesson row. The primitive int fields are 0 until set, while course_id is
 * boxed and may be null. check carries selection state for the clean-up list alongside the row
 * data.
 */
package com.Jalvilio.bean;

/**
 * 课时 (表 lesson 的一行). type 1 课程课时, 2 免费(demo)课时;
 * status 同 EastStudy.STATUS_* (4 已下载); encstat 1 未还原, 2 已还原。
 */
public class Lesson {
	private int _id;
	private Integer course_id;
	private String name;
	private String photo;
	private int sort_order;
	private int status;
	private int type;
	/**
	 * OneKeyTask replaces this with the resolved download address before the lesson is queued.
	 */
	private String url;
	private int encstat;

	/** 清理列表中是否选中 */
	public boolean check;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public Integer getCourse_id() {
		return course_id;
	}

	public void setCourse_id(Integer course_id) {
		this.course_id = course_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getSort_order() {
		return sort_order;
	}

	public void setSort_order(int sort_order) {
		this.sort_order = sort_order;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getEncstat() {
		return encstat;
	}

	public void setEncstat(int encstat) {
		this.encstat = encstat;
	}
}

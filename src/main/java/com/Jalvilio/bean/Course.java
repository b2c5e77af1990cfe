/*
 * Plain holder for one catalogue row, where parentid and path place it in the course tree. The
 * fields are boxed, so an unset value stays null.
 */
package com.Jalvilio.bean;

/**
 * 课程目录 (表 course / demo 的一行)
 */
public class Course {
	/**
	 * Matches the _id column that ClassListTask uses to decide between update and insert.
	 */
	private Integer _id;
	private String info;
	private Integer leaf;
	private String name;
	private Integer parentid;
	private String path;
	private Integer sort_order;
	private String teacherid;
	private String weibo;

	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public Integer getLeaf() {
		return leaf;
	}

	public void setLeaf(Integer leaf) {
		this.leaf = leaf;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getParentid() {
		return parentid;
	}

	public void setParentid(Integer parentid) {
		this.parentid = parentid;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSort_order(Integer sort_order) {
		this.sort_order = sort_order;
	}

	public String getTeacherid() {
		return teacherid;
	}

	public void setTeacherid(String teacherid) {
		this.teacherid = teacherid;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}
}

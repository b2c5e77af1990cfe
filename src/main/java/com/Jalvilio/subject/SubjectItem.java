/*
 * Holds one selectable sub-subject: its id and name as strings, plus a check flag for whether it
 * is selected. Fields stay null, null and false until the setters run.
 */
package com.jalvilio.subject;

/**
 * 科目选项
 */
public class SubjectItem {

	/**
	 * 子科目ID
	 */
	private String subject_detail_id;
	
	/**
	 * 子科目名称
	 */
	private String subject_detail_name;
	
	/**
	 * 是否被选中
	 */
	private boolean isCheck;
	
	public String getSubject_detail_id() {
		return subject_detail_id;
	}

	public void setSubject_detail_id(String subject_detail_id) {
		this.subject_detail_id = subject_detail_id;
	}

	public String getSubject_detail_name() {
		return subject_detail_name;
	}

	public void setSubject_detail_name(String subject_detail_name) {
		this.subject_detail_name = subject_detail_name;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public boolean isCheck() {
		return isCheck;
	}
}

/*
 * Plain data holder for one subject: its id, its name and the list of child SubjectItem entries,
 * each read and written through its own getter and setter pair.
 */
package com.jalvilio.subject;

import java.util.List;

/**
 * 科目
 */
public class Subject {

	/**
	 * 科目ID
	 */
	private String subject_id;

	/**
	 * 科目名称
	 */
	private String subject_name;

	/**
	 * 子科目
	 */
	private List<SubjectItem> subject_detail;

	public String getSubject_id() {
		return subject_id;
	}

	public void setSubject_id(String subject_id) {
		this.subject_id = subject_id;
	}

	public String getSubject_name() {
		return subject_name;
	}

	public void setSubject_name(String subject_name) {
		this.subject_name = subject_name;
	}

	public List<SubjectItem> getSubject_detail() {
		return subject_detail;
	}

	public void setSubject_detail(List<SubjectItem> subject_detail) {
		this.subject_detail = subject_detail;
	}
}

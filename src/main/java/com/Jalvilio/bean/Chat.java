/*
 * Plain holder for one Q&A chat message: sender name, text, avatar, sender type and date. Every
 * field is boxed or an object, so it stays null until set.
 */
package com.Jalvilio.bean;

/**
 * 答疑聊天记录 (表 chat 的一行), type 0 老师, 1 学生
 */
public class Chat {
	private String name;
	private String content;
	private String photo;
	private Integer type;
	private Long date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}
}

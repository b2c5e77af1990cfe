/*
 * Question data filled by fastjson from several responses. Public fields hold the text, subject,
 * reward, audio and image URLs, the author and the nested answers, with getters over most of them.
 */
package com.jalvilio.questions;

import com.jalvilio.user.UserInfo;

import java.util.List;

/**
 * 问题实体，由fastjson填充（question.html 的整个对象，questions.html 的 questions[]，
 * messages.html 的 msgs[].question）。views.answerquestion.AqBean 继承本类。
 */
public class Question {
	public long id;
	public String detail;
	public String subject;
	/** 悬赏积分 */
	public int value;
	public int answers_count;
	public String created_at;
	public String audio_url;
	public List<String> img_small_url;
	public List<String> img_url;
	public UserInfo user_info;
	/**
	 * The nested answers; this stays null when the response carries no answers_list field.
	 */
	public List<Answer> answers_list;

	public long getId() {
		return id;
	}

	public String getDetail() {
		return detail;
	}

	public String getSubject() {
		return subject;
	}

	public int getValue() {
		return value;
	}

	public int getAnswers_count() {
		return answers_count;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getAudio_url() {
		return audio_url;
	}

	public UserInfo getUser_info() {
		return user_info;
	}

	public List<Answer> getAnswers_list() {
		return answers_list;
	}
}

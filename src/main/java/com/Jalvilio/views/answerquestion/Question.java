/*
 * Holds the list of question beans that JSON responses are parsed into.
 */
package com.jalvilio.views.answerquestion;

import java.util.List;

/**
 * @Description:解析返回实体对象
 */
public class Question {
	private List<AqBean> questions;

	public List<AqBean> getQuestions() {
		return questions;
	}

	public void setQuestions(List<AqBean> questions) {
		this.questions = questions;
	}

}

package com.jalvilio.views.wdwd;

import com.jalvilio.questions.Question;

/**
 * "@我"消息（messages.html 的 msgs[]），由fastjson填充。objId 是要打开的问题id。
 */
public class BeanForAtme {
	private long objId;
	private String create_at;
	private Question question;

	public long getObjId() {
		return objId;
	}

	public void setObjId(long objId) {
		this.objId = objId;
	}

	public String getCreate_at() {
		return create_at;
	}

	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}
}

/*
 * One answer inside a question, filled by fastjson. Public fields hold the text, media URLs, like
 * count and author, with getters for the id, likes and author.
 */
package com.jalvilio.questions;

import com.jalvilio.user.UserInfo;

import java.util.List;

/**
 * 答案实体（Question.answers_list[]），由fastjson填充。
 */
public class Answer {
	public long id;
	public String detail;
	public int liked_count;
	public String created_at;
	public String audio_url;
	public String status;
	public List<String> img_small_url;
	public List<String> img_url;
	public UserInfo user_info;

	public long getId() {
		return id;
	}

	public int getLiked_count() {
		return liked_count;
	}

	public UserInfo getUser_info() {
		return user_info;
	}
}

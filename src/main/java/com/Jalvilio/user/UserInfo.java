/*
 * Data holder filled by fastjson: public fields hold the user's identity, school, grade, gender,
 * coins, experience, rank, profile image URLs and follow relationship. The getters return the
 * fields unchanged. Fields the JSON leaves out stay null for strings and 0 for ints.
 */
package com.jalvilio.user;

/**
 * 用户信息，由fastjson填充（user_info、users[]、userinfo）。
 * Fields are public (callers read them directly) and also have getters.
 */
public class UserInfo {
	public String id;
	public String login_name;
	public String name;
	public String school;
	public String school_id;
	/** 年级编号 "0".."5"，见UserGradeDictionary */
	public String grade;
	/** "m"、"f" 或 "n" */
	public String gender;
	/**
	 * coins, exp and rank read 0 when not filled in, which looks the same as a real zero.
	 */
	public int coins;
	public int exp;
	public int rank;
	public String profile_img_small_url;
	public String profile_img_big_url;
	/** 关注关系：0 无，1/3 已关注，2 对方关注我 */
	public int relationship;

	public String getId() {
		return id;
	}

	public String getLogin_name() {
		return login_name;
	}

	public String getName() {
		return name;
	}

	public String getSchool() {
		return school;
	}

	public String getSchool_id() {
		return school_id;
	}

	public String getGrade() {
		return grade;
	}

	public String getGender() {
		return gender;
	}

	public int getCoins() {
		return coins;
	}

	public int getExp() {
		return exp;
	}

	public int getRank() {
		return rank;
	}

	public String getProfile_img_small_url() {
		return profile_img_small_url;
	}

	public String getProfile_img_big_url() {
		return profile_img_big_url;
	}
}

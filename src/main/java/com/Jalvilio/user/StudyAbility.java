/*
 * Holds a single score, 0 until set, read and written through its accessors.
 */
package com.jalvilio.user;

/**
 * 某一学科的学习能力值
 */
public class StudyAbility {
	private int score;

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}

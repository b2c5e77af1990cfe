/*
 * Holds the unread counts carried inside a push-count response.
 */
package com.jalvilio.views.ts;

public class Result {
	/**
	 * 新回复我的
	 */
	public int reply;
	/**
	 * 新粉丝
	 */
	public int follow;
	/**新@我的数量**/
	public int at;

}

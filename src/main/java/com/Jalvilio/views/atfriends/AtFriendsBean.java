/*
 * Holds one contact row for the @-mention list; the four-argument constructor leaves is_select
 * false, so a new entry starts unticked.
 */
package com.jalvilio.views.atfriends;

public class AtFriendsBean {
	public String name;
	public String detail;
	public String img_url;
	public boolean is_select;
	public String id;

	public AtFriendsBean() {
	}

	public AtFriendsBean(String name, String detail, String img_url, String id) {
		this.name = name;
		this.detail = detail;
		this.img_url = img_url;
		this.is_select = false;
		this.id = id;
	}
}

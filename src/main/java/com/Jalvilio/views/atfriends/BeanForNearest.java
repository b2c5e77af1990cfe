/*
 * Holds one nearby-user record: an id, a UserInfo, a distance string and two ints, with a getter
 * and setter for every field except dist, which has only a getter.
 */
package com.jalvilio.views.atfriends;

import com.jalvilio.user.UserInfo;

public class BeanForNearest {
	public int updated;
	public long user_id;
	public int lon;
	public UserInfo userinfo;
	public String dist;

	public int getUpdated() {
		return updated;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public int getLon() {
		return lon;
	}

	public void setLon(int lon) {
		this.lon = lon;
	}

	public UserInfo getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(UserInfo userinfo) {
		this.userinfo = userinfo;
	}

	public String getDist() {
		return dist;
	}
}

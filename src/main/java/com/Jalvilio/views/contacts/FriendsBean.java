/*
 * Holds one row of the contacts list; the constructor used decides the row style in the adapter.
 * The six-argument form sets relationshiptype and relationship, the form ending in a String sets
 * the distance text jl, and the boolean form marks a group. Forms that don't set relationshiptype
 * leave it 0, so such a person row shows the distance.
 */
package com.jalvilio.views.contacts;

public class FriendsBean {

	public String name;
	public String detail;
	public String img_url;
	public boolean is_select;
	public String id;
	public int relationshiptype;
	public int relationship;
	public String jl;
	public boolean isGroup;

	public FriendsBean() {
	}

	public FriendsBean(String name, String detail, String img_url, String id, int relationshiptype, int relationship) {
		this.name = name;
		this.detail = detail;
		this.img_url = img_url;
		this.is_select = false;
		this.id = id;
		this.relationshiptype = relationshiptype;
		this.relationship = relationship;
	}
	
	public FriendsBean(String name, String detail, String img_url, String id,String jl) {
		this.name = name;
		this.detail = detail;
		this.img_url = img_url;
		this.is_select = false;
		this.id = id;
		this.jl = jl;
	}

	public FriendsBean(String name, String detail, String img_url, String id) {
		this.name = name;
		this.detail = detail;
		this.img_url = img_url;
		this.is_select = false;
		this.id = id;
	}
	
	public FriendsBean(String name, String detail, String img_url, String id,boolean isGroup) {
		this.name = name;
		this.detail = detail;
		this.img_url = img_url;
		this.isGroup = isGroup;
		this.id = id;
	}
}

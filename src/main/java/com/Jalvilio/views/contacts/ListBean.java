/*
 * Holds one page of contacts list rows, starting at page 1 with 10 per page.
 */
package com.jalvilio.views.contacts;

import java.util.ArrayList;
import java.util.List;

public class ListBean {
	public int currPage = 1;
	public int pageCount = 10;
	public List<FriendsBean> list = new ArrayList<FriendsBean>();
	
	public ListBean() {
		currPage = 1;
		pageCount = 10;
	}
}

/*
 * Holds one page of @-mention contacts, with paging values starting at page 1 and 10 per page.
 */
package com.jalvilio.views.atfriends;

import java.util.ArrayList;
import java.util.List;

/**
 * 装载列表的 THE LIST（硬性参数）
 *
 */
public class AtListBean {

	public int currPage = 1;
	public int pageCount = 10;
	public List<AtFriendsBean> list = new ArrayList<AtFriendsBean>();

	public AtListBean() {
		currPage = 1;
		pageCount = 10;
	}
}

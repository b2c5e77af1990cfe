/*
 * Holds a list of course albums with paging values, starting at page 1 with a page count of 10.
 */
package com.jalvilio.views.source;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程信息列表
 */
public class VideosListBean {
	public int currPage = 1;
	public int pageCount = 10;
	public List<Album> list = new ArrayList<Album>();

	public VideosListBean() {
		currPage = 1;
		pageCount = 10;
	}
}

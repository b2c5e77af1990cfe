/*
 * Holds currPage at 1, pageCount at 10 and an empty VideosBean list, set by the initializers and
 * again by the constructor.
 */
package com.jalvilio.views.source;

import java.util.ArrayList;
import java.util.List;

public class LookListBean {
	public LookListBean() {
		super();
		currPage = 1;
		pageCount = 10;
	}
	public int currPage = 1;
	public int pageCount = 10;
	public List<VideosBean> list = new ArrayList<VideosBean>();
}

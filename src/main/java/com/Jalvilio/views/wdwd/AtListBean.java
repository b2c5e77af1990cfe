/*
 * Paging state for @-me items: page number from 1, page size 10, and the loaded items.
 */
package com.jalvilio.views.wdwd;

import java.util.ArrayList;
import java.util.List;

public class AtListBean {

	public int currPage=1;
	public int pageCount=10;
	public List<BeanForAtme> list=new ArrayList<BeanForAtme>();

	public AtListBean() {
		this.currPage = 1;
		this.pageCount = 10;
	}

}

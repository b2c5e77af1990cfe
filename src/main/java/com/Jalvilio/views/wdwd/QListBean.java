/*
 * Paging state for question lists: page number from 1, page size 10, and the loaded questions.
 */
package com.jalvilio.views.wdwd;

import com.jalvilio.questions.Question;

import java.util.ArrayList;
import java.util.List;

public class QListBean {

	public int currPage = 1;
	public int pageCount = 10;
	public List<Question> list = new ArrayList<Question>();

	public QListBean() {
		this.currPage = 1;
		this.pageCount = 10;
	}
}

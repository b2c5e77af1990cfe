/*
 * Plain data for one list row, the question or an answer, whose package-private fields
 * MyListViewAdapter reads directly.
 */
package com.jalvilio.views.questiondetail;

import java.util.List;

//本类用于ListView的数据实体类
public class QuestionBeanForListView {
	long id;
	String status;
	String name;
	String school;
	String grade;
	String subject;
	String subjectItem;
	String head_picture;
	String detail;
	String time;
	String audio;
	List<String> pictures;
	List<String> small_pictures;
	String answerAuthId;
	int count;
}

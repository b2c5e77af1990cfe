/*
 * Holds the request URL templates and the installed version number used by the network runners.
 * Each %s placeholder is filled in order by String.format at the call site, as ChatTask does with
 * ANSWER_URL for user name, password and mobile_qid.
 */
package com.Jalvilio;

public class Constans{
	public static boolean DEBUG = true;
	
	public static  String LOGIN_URL = "http://www.school.example/api/7yimobile/login.aspx?client_secret=%s&username=%s&password=%s";
	public static  String CLASSLIST_URL = "http://www.school.example/api/7yimobile/getbklesson.aspx?userid=%s&courseid=%s&lessonid=%s";
	public static  String DEMOLIST_URL = "http://www.school.example/api/7yimobile/getbkfreelesson.aspx?userid=%s&courseid=%s&lessonid=%s";
	public static final String CHECK_UPDATE_URL = "http://www.school.example/api/7yimobile/update.aspx";
	public static final String SCROLL_URL = "http://www.school.example/api/7yimobile/adv.aspx";
	public static final String ACTUAL_URL ="http://stats.vendor.example/xmlaction!wendulessoncheckxml.do?lessonid=%s";
	public static final String STATS_URL = "http://stats.vendor.example/xmlaction!ReduceCnt.do?lid=%s&uid=%s&sid=%s";
	
	public static final String WENDU_STATS_URL ="http://www.school.example/api/7yimobile/gethits.aspx?lid=%s&userid=%s";
	public static final String APK_UPDATE_URL = "http://download.school.example/app/jalvilio.apk";
	public static final String QUESTION_URL = "http://www.school.example/api/7yimobile/question.aspx?username=%s&password=%s&content=%s&mobile_qid=%s";
	public static final String ANSWER_URL = "http://www.school.example/api/7yimobile/answer.aspx?username=%s&password=%s&mobile_qid=%s";
	/**
	 * Compared against the integer the update endpoint returns. AsyncUpdateRunner signals a new
	 * version only when the server number is strictly greater, so a reply of 6 triggers it and 5
	 * does not.
	 */
	public static final Integer VERSION = 5;
	public static final String BULLETIN_URL="http://www.school.example/api/7yimobile/bulletin.aspx";
}

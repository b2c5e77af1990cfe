/*
 * Collects shared constants: server endpoint URLs built by appending a page name to ADDRESS,
 * download-state codes, string key names and database file names. All are compile-time constants,
 * so their values are inlined into the classes that use them, and those classes must be recompiled
 * after a change.
 */
package com.jalvilio.utils;

public class Constants {
	/**
	 * The play flags are ints, 1 and 0, unlike the download states below, which are strings.
	 */
	public static final int CANPLAY = 1;
	public static final int CANNOTPLAY = 0;
	/**
	 * Base for most endpoints below; it ends in a slash, so page names are appended directly, and
	 * SUBJECTS_URL becomes ADDRESS followed by subjects.html.
	 */
	public static final String ADDRESS = "http://service.example/";
	/**
	 * The download states are the distinct strings "0" to "3", so callers compare them as text
	 * rather than as numbers.
	 */
	public static final String ZHUANGTAI_DOWNLOADING = "1";
	public static final String ZHUANGTAI_DOWNPAUSE = "2";// 下载过程中暂停
	public static final String ZHUANGTAI_COMPLETE = "0";// 下载完成
	public static final String ZHUANGTAI_DOWNWAITING = "3";// 等待下载
	/**
	 * These three hold key names rather than data; callers use text such as "coins_date" to name a
	 * stored value.
	 */
	public static final String COINS_DATE = "coins_date";// 运营币更新的时间
	public static final String VERSION = "version";// 版本信息
	public static final String USER_INFO = "user_info";//用户信息
	// 获取所有科目
	public static final String SUBJECTS_URL = ADDRESS + "subjects.html";
	// 获取视频
	public static final String VIDEOS_URL = ADDRESS + "videos.html";
	// 获取题目数据
	public static final String QUESTION_URL = ADDRESS + "question.html";
	//获取到所有群 
	public static final String GROUPS_URL=ADDRESS+"groups.html";
	// 获取课程
	public static final String VIDEOS_DETAIL_URL = ADDRESS + "courses.html";
	// 注册
	public static final String REGISTER_URL = ADDRESS + "register.html";
	// 登录
	public static final String LOGIN_URL = ADDRESS + "authorize.html";
	
	// 更新用户经纬度
	public static final String UPDATE_USER_LOCATION_URL = "http://location.example/api/location/update";
	//最近距离用户列表
	public static final String NEAREST_USER_URL = "http://location.example/api/location/nearest";
	// 更新用户资料
	public static final String UPDATEUSERINFO_URL = ADDRESS
			+ "updateuserinfo.html";
	//获取用户信息
	public static final String GET_USER_BY_TOKEN_URL = ADDRESS
			+ "userinfo.html";
	// 发布问题
	public static final String  PUBLISH_URL=ADDRESS+"publish_q.html";
	// 反馈意见
	public static final String PUBLISH = ADDRESS + "feedback.html";
	//获取消息列表
	public static final String MESSAGE_URL=ADDRESS+"messages.html";
	//关注
	public static final String GUANZHU_URL=ADDRESS+"follow.html";
	//搜索
	public static final String SEARCH=ADDRESS+"search.html";
	//赞
	public static final String LIKE_URL=ADDRESS+"like.html";
	//问题详细信息
	public static final String ANSWER_QUESTION_URL=ADDRESS+"questions.html";
	//用户搜索
	public static final String USERSEARCH_URL=ADDRESS+"usersearch.html";
	//关注/趣聊友（根据规则，其他查看改用户趣聊友信息）
	public static final String FRIEDNS_URL=ADDRESS+"friends.html";
	//对答案进行追问
	public static final String PUBLISH_ANSWER=ADDRESS+"publish_a.html";
	//获取广告页详情
	public static final String ADS_PHOTO_URL=ADDRESS+"ads_photo.html";
	// 启动查询运营币
	public static final String UPDATACOINS_URL = ADDRESS
			+ "updatecoin.html";	
	/**
	 * Three separate database file names share the single version number below.
	 */
	public static final String DB_NAME = "paipai.db";
	public static final String DB_NAME2 = "paipai2.db";
	public static final String DB_NAME3 = "paipai3.db";
	public static final int DB_VERSION = 2;
	//获取学校列表
	public static final String GET_SCHOOL_LIST_URL=ADDRESS+"school.html";
	/**
	 * Version-check endpoint, built on ADDRESS like the others.
	 */
	public static final String UPDATEVERSION_URL = ADDRESS + "getversion.html";
	// 获取推送数量
	public static final String GET_TUISONG_URL = ADDRESS + "getcount.html";
	// 重置推送数量
	public static final String RESET_TUISONG_URL = ADDRESS + "resetcount.html";
}

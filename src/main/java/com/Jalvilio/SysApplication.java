/*
 * Keeps one process-wide list of started activities so exit() can finish them all at once. It also
 * holds the logged-in user's details in static fields: OneKeyLoginTask fills them through setUser,
 * and other code reads them through the static getters.
 */
package com.Jalvilio;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 课程应用的全局单例: 记录打开的 Activity, 退出时全部关闭; 保存登录用户的信息。
 */
public class SysApplication {

	/**
	 * Created lazily by getInstance; the method is synchronized so two threads cannot each create
	 * an instance.
	 */
	private static SysApplication instance;

	private final List<Activity> activityList = new LinkedList<Activity>();

	// 登录(OneKeyLoginTask)或注册成功后由服务器返回的用户信息
	private static String userId;
	private static String userName;
	private static String passWord;
	private static String loginId;

	private SysApplication() {
	}

	public static synchronized SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	// 添加 Activity 到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 关闭所有 Activity, 退出应用
	public void exit() {
		// Activities that are already finishing are skipped, and the list is cleared afterwards so
		// it no longer holds finished activities.
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	/**
	 * All four values are replaced together; until this is called, every getter returns null.
	 */
	public static void setUser(String userId, String userName, String passWord, String loginId) {
		SysApplication.userId = userId;
		SysApplication.userName = userName;
		SysApplication.passWord = passWord;
		SysApplication.loginId = loginId;
	}

	public static String getUserId() {
		return userId;
	}

	public static String getUserName() {
		return userName;
	}

	public static String getPassWord() {
		return passWord;
	}

	public static String getLoginId() {
		return loginId;
	}
}

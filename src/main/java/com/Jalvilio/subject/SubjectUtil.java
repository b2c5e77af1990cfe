/*
 * Downloads the subject list from the given URL through ConnectServer.getJSON with an empty
 * parameter map, then maps the returned JSON array to Subject objects with fastjson.
 */
package com.jalvilio.subject;

import com.alibaba.fastjson.JSON;
import com.jalvilio.utils.ConnectServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectUtil {
	/**
	 * 获取所有科目
	 */
	public static List<Subject> getSubjects(String url) {
		// 子科目集合
		List<Subject> list = new ArrayList<Subject>();
		String jsonSubjects = null;
		try {
			// 获取科目的json
			jsonSubjects = ConnectServer.getJSON(
					new HashMap<String, String>(), url);
		} catch (Exception e) {
			// When the request fails, jsonSubjects stays null and is still passed to the parser
			// below.
			e.printStackTrace();
		}
		list = JSON.parseArray(jsonSubjects, Subject.class);
		return list;
	}
}

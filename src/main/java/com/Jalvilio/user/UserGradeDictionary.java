/*
 * Converts grade codes "0" to "5" to Chinese grade names and back, each by a linear scan of one
 * shared two-column table. Each method returns its input unchanged when no row matches.
 */
package com.jalvilio.user;

/**
 * 年级字典
 */
public class UserGradeDictionary {
	private static final String[][] gradeDictionaryStr = {
			{"0", "初一"},{"1", "初二"},{"2", "初三"},
			{"3", "高一"},{"4", "高二"},{"5",   "高三"}};
	
	/**
	 * 将包含数字的年级转成中文格式
	 * @param numStr
	 * @return
	 */
	public static String getGradeByNumStr(String numStr) {
		// 获取字典数组的长度
		int len = gradeDictionaryStr.length;
		for (int i = 0; i < len; i++) {
			// 若找到对应的汉字，则将数字转换成汉字
			if (numStr.equals(gradeDictionaryStr[i][0])) {
				numStr = gradeDictionaryStr[i][1];
				// 一旦找到就终止查找
				break;
			}
		}
		return numStr;
	}

	/**
	 * 将中文格式的年级转成数字
	 * @param strGrade
	 * @return
	 */
	public static String getNumStrByGrade(String strGrade) {
		// 获取字典数组的长度
		int len = gradeDictionaryStr.length;
		for (int i = 0; i < len; i++) {
			// 若找到对应的数字，则将汉字转换成数字
			if (strGrade.equals(gradeDictionaryStr[i][1])) {
				strGrade = gradeDictionaryStr[i][0];
				// 一旦找到就终止查找
				break;
			}
		}
		return strGrade;
	}
}

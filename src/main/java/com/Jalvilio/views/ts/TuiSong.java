/*
 * Shape that fastjson parses the count response into; count holds the Result.
 */
package com.jalvilio.views.ts;

public class TuiSong {
	/**
	 * 错误代码
	 */
	public String Errorcode;

	/**
	 * 错误消息
	 */
	public String ErrorMsg;

	/**
	 * 推送消息
	 */
	public Result count;

}

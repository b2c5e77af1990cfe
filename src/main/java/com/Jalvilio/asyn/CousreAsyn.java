/*
 * Fetches a page of courses in the background. It sends the token, start offset, album count and
 * id, reads the "courses" field of the JSON reply, and parses that field into Video objects. A
 * missing, empty or "null" field cancels the task instead of delivering a list.
 */
package com.jalvilio.asyn;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.views.source.Video;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CousreAsyn extends AsyncTask<String, Void, List<Video>> {
	private static final String TAG = "CousreAsyn";
	String token;
	int start;
	int count;
	long id;
	String jsonStr;
	List<Video> listTJ;

	public CousreAsyn(String token, int start, int count,long id) {
		super();
		this.token = token;
		this.start = start;
		this.count = count;
		this.id = id;
	}

	@Override
	protected List<Video> doInBackground(String... params) {
		try {

			// 创建需要传递的参数
			Map<String, String> params1 = new HashMap<String, String>();
			params1.put("token", token);
			params1.put("start_at", start + "");
			params1.put("albums_count", count + "");
			params1.put("id", id + "");
			
			// Any failure in the request or in the outer parse is caught, which leaves jsonStr
			// null so the check below cancels the task.
			jsonStr = JSON.parseObject(
					ConnectServer.getJSON(params1,
							"http://paipai.example/courses.html")).getString(
					"courses");
			Log.i(TAG, jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonStr == null || "".equals(jsonStr) || "null".equals(jsonStr)) {
			// 没有课程：不调用onPostExecute，也不占住后面的AsyncTask
			cancel(false);
		} else {
			listTJ = JSON.parseArray(jsonStr, Video.class);
			
		}
		// Null when the task was cancelled, because listTJ is set only in the else branch.
		return listTJ;
	}

}

/*
 * Fetches and resets the server's unread-notification counts for a user token. Both methods also
 * broadcast an intent with action "message for close" and extra message=1 to the given context.
 */
package com.jalvilio.views.ts;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.jalvilio.utils.ConnectServer;

import java.util.HashMap;
import java.util.Map;

public class Controller {
	

	public static Result getCount(String token,Context context){
		Result result = null;
		Map<String,String> map = new HashMap<String,String>();
		map.put("token", token);
		String json = null;
		try{
			json = ConnectServer.getJSON(map, "http://server.example/getcount.html");
		}catch(Exception e){
			e.printStackTrace();
		}
		// An empty, literal "null" or failed response skips parsing and the broadcast, so the
		// caller gets null.
		if (json != null && !"".equals(json) && !"null".equals(json)) {
			TuiSong tuisong = JSON.parseObject(json, TuiSong.class);
			Intent intent = new Intent("message for close");
			intent.putExtra("message", 1);
			context.sendBroadcast(intent);
			result = tuisong.count;
		}
		return result;
	}
	public static void resetCount(int type, String token,Context context){
		Map<String,String> map = new HashMap<String,String>();
		map.put("token", token);
		map.put("type", type+"");
		try{
			ConnectServer.getJSON(map, "http://server.example/resetcount.html");
		}catch(Exception e){
			e.printStackTrace();
		}
		// The broadcast goes out whether or not the reset request succeeded.
		Intent intent = new Intent("message for close");
		intent.putExtra("message", 1);
		context.sendBroadcast(intent);
	}

}

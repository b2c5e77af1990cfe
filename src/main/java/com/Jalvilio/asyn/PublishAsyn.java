/*
 * Posts name-value pairs to the feedback endpoint with the token in the query string. It returns
 * the reply's error_code string for the caller's onPostExecute to interpret.
 */
package com.jalvilio.asyn;

import android.os.AsyncTask;

import com.jalvilio.utils.ConnectServer;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishAsyn extends AsyncTask<List<NameValuePair>,Void,String> {
	String token;
	String error_message;
	String error_code;
	String url = "http://paipai.example/feedback.html";
	public PublishAsyn(String token) {
		super();
		this.token = token;
	}

	@Override
	protected String doInBackground(List<NameValuePair>... params) {
		String str = ConnectServer.httpPostData(params[0], "http://paipai.example/feedback.html?token="+token);
		System.out.println("str= "+ str);
		try {
			JSONObject jsonObject = new JSONObject(str);
			// If the reply cannot be parsed or has no error_code, the JSONException is caught and
			// null is returned.
			error_code = jsonObject.getString("error_code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error_code;
	}
}

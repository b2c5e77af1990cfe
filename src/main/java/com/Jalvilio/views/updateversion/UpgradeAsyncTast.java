/*
 * Runs the version lookup off the main thread. The params are ignored, and subclasses get the raw
 * response, or null on failure.
 */
package com.jalvilio.views.updateversion;

import android.os.AsyncTask;

import com.jalvilio.utils.ConnectServer;

/**
 * 升级任务类
 */
public abstract class UpgradeAsyncTast extends AsyncTask<String, Integer, String>{
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			result = ConnectServer.getJSON(null, "http://server.example/getversion.html");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

}

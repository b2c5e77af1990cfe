/*
 * Checks the server's version number on a background thread. When it exceeds Constans.VERSION, it
 * posts NEW_VERSION to an UpdateHandler created before the thread starts. A null or non-numeric
 * reply is ignored.
 */
package com.Jalvilio.Upgrade;

import android.content.Context;

import com.Jalvilio.Constans;
import com.Jalvilio.util.HttpUtil;

public class AsyncUpdateRunner {
	public static void update(final Context context) {
		final UpdateHandler handler = new UpdateHandler(context);
		Thread checkUpdate = new Thread() {
			@Override
			public void run() {
				try {
					String version = HttpUtil.getString(Constans.CHECK_UPDATE_URL);
					Integer verInt = Integer.parseInt(version);
					if (verInt > Constans.VERSION) {
						handler.sendEmptyMessage(UpdateHandler.NEW_VERSION);
					}
				} catch (NumberFormatException e) {
				}
			}
		};

		checkUpdate.start();
	}
}

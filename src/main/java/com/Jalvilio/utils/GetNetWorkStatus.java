/*
 * Returns true only when ConnectivityManager reports a non-null active network that is available,
 * and false otherwise.
 */
package com.jalvilio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GetNetWorkStatus {

	public static boolean WorkStatus(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		boolean revalue;
		if (info != null && info.isAvailable()) {
			revalue = true;
		} else {
			revalue = false;
		}
		return revalue;
	}

}

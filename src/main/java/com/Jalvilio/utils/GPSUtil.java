/*
 * Reads the device's last known GPS fix into the shared static latitude and longitude, which are
 * reset to zero at the start of each call. bSuccess becomes true when a fix is found. If no fix is
 * cached, GPS is switched off, or the device has no GPS provider, the method instead sends message
 * 1, 2 or 3 to UIContactsActivity.activity.handler, so that field must be set before getLocation
 * runs.
 */
package com.jalvilio.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.jalvilio.views.contacts.UIContactsActivity;

import java.util.List;

/**
 * 经纬度数据获取
 *
 */
public class GPSUtil {
	public static double latitude = 0;
	public static double longitude =0;
	/**
	 * getLocation only ever sets this to true; it never clears it.
	 */
	public static boolean bSuccess = false;// 标记经纬度数据是否获取成功
	public static void getLocation(final Context context) {
		longitude=0;
		latitude= 0;
		LocationManager loctionManager;
		String contextService = Context.LOCATION_SERVICE;
		loctionManager = (LocationManager) context
				.getSystemService(contextService);
		boolean isSupportGPS = false;
		// A missing LocationManager leaves isSupportGPS false, which leads to message 3.
		if (loctionManager != null) {
			List<String> providers = loctionManager.getAllProviders();
			isSupportGPS = providers.contains(LocationManager.GPS_PROVIDER);
		}

		if (isSupportGPS) {
			if (loctionManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(false);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				// Passing true limits the choice to enabled providers. getLastKnownLocation
				// returns a cached fix without requesting a new one, so it can be null.
				String provider = loctionManager.getBestProvider(criteria, true);
				Location location = loctionManager.getLastKnownLocation(provider);
				if (location != null) {
					// 获取纬度
					latitude = location.getLatitude();
					// 获取经度
					longitude = location.getLongitude();
					bSuccess = true;
				} else {
					Log.i("error", "获取经纬度失败");
					// 获取地址失败
					UIContactsActivity.activity.handler.sendEmptyMessage(1);
				}
			} else {
				Log.i("gps", "GPS 没有开启");
				// 定位服务未允许，请设置打开定位服务
				UIContactsActivity.activity.handler.sendEmptyMessage(2);
			}
		} else {
			UIContactsActivity.activity.handler.sendEmptyMessage(3);
			Log.i("error", "此手机不支持GPS");
			// 您的手机不支持定位服务
		}
	}
}

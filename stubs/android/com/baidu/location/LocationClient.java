/*
 * Stand-in for the Baidu location SDK (not the real SDK, which needs its native library, a key and
 * Baidu's servers). After start() or requestLocation() it reports the device's last known location
 * from Android's LocationManager (network provider, else GPS) to its listeners on the main thread,
 * as the SDK does; with no known location it reports nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The option is only stored. The SDK locates again every scanSpan milliseconds when that is
	 * 1000 or more, but this stub reports once per start() or requestLocation().
	 */
	private LocationClientOption option;
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		report();
	}

	public void stop() {
		started = false;
	}

	/** 0: the request is taken; 1: the client is not started */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		report();
		return 0;
	}

	private void report() {
		final Location last = lastKnown();
		if (last == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = new BDLocation(last.getLatitude(), last.getLongitude());
				for (BDLocationListener l : listeners) {
					l.onReceiveLocation(location);
				}
			}
		});
	}

	private Location lastKnown() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		try {
			Location l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return l != null ? l : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}

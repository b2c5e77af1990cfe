/*
 * Stand-in for the Baidu map SDK's MapActivity (not the real SDK): an Activity whose subclasses say
 * whether they show a route. No map is drawn; the callers show none.
 */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

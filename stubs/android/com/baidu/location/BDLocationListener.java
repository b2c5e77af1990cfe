/* Stand-in for the Baidu location SDK (not the real SDK): the callbacks LocationClient reports to. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}

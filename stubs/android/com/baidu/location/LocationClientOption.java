/*
 * Stand-in for the Baidu location SDK (not the real SDK): the options callers set. The stand-in
 * LocationClient reads none of them: it always reports the device's last known location.
 */
package com.baidu.location;

public class LocationClientOption {
	public static final int NetWorkFirst = 2;

	private boolean openGps;
	private String coorType;
	private int priority;
	private String prodName;
	private int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}

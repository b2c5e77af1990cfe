package com.jalvilio.views.updateversion;

public class Version {
	public String url;
	public String appVersion;
	public String appCode;
}

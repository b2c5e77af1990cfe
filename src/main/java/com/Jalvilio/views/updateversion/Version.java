/*
 * Holds an update's download url and version fields, plus a numeric ordering of version names.
 */
package com.jalvilio.views.updateversion;

public class Version {
	public String url;
	public String appVersion;
	public String appCode;

	/** Compares version names part by part as numbers (1.10 is newer than 1.9); a missing or non-numeric part counts as 0. */
	public static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = part(x, i) - part(y, i);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		// Only one to nine digits are parsed, so parseInt cannot overflow; "1.2" and "1.2.0"
		// compare equal.
		return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
	}
}

/*
 * Declares a single callback for receiving a download's size as an int.
 */
package com.jalvilio.views.source;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}

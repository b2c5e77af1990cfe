/*
 * Public fields holding a text view, a checked text view and an image view, all initially null.
 */
package com.Jalvilio.ui.clean;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder{ 
	public TextView tv = null; 
	public CheckedTextView cb = null;
	public ImageView iv = null;
}

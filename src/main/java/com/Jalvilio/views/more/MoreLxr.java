/*
 * Shows the fixed more_lxr layout and has no state, input handling or logic of its own.
 */
package com.jalvilio.views.more;

import android.app.Activity;
import android.os.Bundle;

import com.jalvilio.R;

public class MoreLxr extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_lxr);
	}
}

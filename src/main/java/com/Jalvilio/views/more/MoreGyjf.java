package com.jalvilio.views.more;

import android.app.Activity;
import android.os.Bundle;

import com.jalvilio.R;

/**
 * 关于积分：积分的说明
 */
public class MoreGyjf extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_gyjf);
	}
}

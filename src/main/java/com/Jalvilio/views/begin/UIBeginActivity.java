/*
 * Shows the start screen and opens registration or login, each as a new activity stacked over this
 * one, when its button is tapped. Umeng analytics is told of each resume and pause.
 */
package com.jalvilio.views.begin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.register.UIRegisterActivity;

/**
 * 引导界面
 *
 */
public class UIBeginActivity extends Activity implements View.OnClickListener{

	private Button registerButton;
	private Button loginButton;
	private RelativeLayout relativeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_begin);
		registerButton = (Button) findViewById(R.id.begin_button_register);
		loginButton = (Button) findViewById(R.id.begin_button_login);
		relativeLayout = (RelativeLayout) findViewById(R.id.begin_relative_layout01);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Click listeners are attached in onResume rather than onCreate, so they are set again
		// each time the screen comes back to the front.
		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		MobclickAgent.onResume(this); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Only the two button ids lead anywhere; any other view id does nothing.
		switch(v.getId()){
		case R.id.begin_button_register:
			Intent intent01 = new Intent(UIBeginActivity.this, UIRegisterActivity.class);
			startActivity(intent01);
			break;
		case R.id.begin_button_login:
			Intent intent02 = new Intent(UIBeginActivity.this, UILoginActivity.class);
			startActivity(intent02);
			break;
		default : break;
		}
		
	}

	
}

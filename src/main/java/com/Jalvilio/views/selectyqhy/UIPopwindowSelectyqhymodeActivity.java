/*
 * Shows a chooser that reuses the photo-mode popup layout and relabels its title and two buttons,
 * so they launch QQ or Sina Weibo by explicit component name, or cancel. onCreate wires the
 * buttons after findViews has fetched and relabelled them. If the target app is missing or cannot
 * start, the exception from startActivity is caught and a toast is shown instead. onResume and
 * onPause report to MobclickAgent, so each visible period is bracketed by a pair of calls.
 */
package com.jalvilio.views.selectyqhy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;

public class UIPopwindowSelectyqhymodeActivity extends Activity implements
		android.view.View.OnClickListener {

	private TextView title;
	
	private Button buttonQQ = null;
	private Button buttonXLWB = null;
	private Button buttonCancel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_popwindow_selectphotomode);

		// Must come before the listener calls, since the button fields are null until findViews
		// assigns them.
		findViews();
		buttonQQ.setOnClickListener(this);
		buttonXLWB.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findViews() {

		title = (TextView) findViewById(R.id.selectphotomode_textview);
		title.setText("选择添加路径");
		// The layout's xiangce button becomes the Weibo button and its photo button the QQ button,
		// so the ids checked in onClick stand for those apps, not for photo modes.
		buttonXLWB = (Button) findViewById(R.id.selectphotomode_xiangce);
		buttonXLWB.setText("通过新浪微博");
		buttonQQ = (Button) findViewById(R.id.selectphotomode_photo);
		buttonQQ.setText("通过腾讯QQ");
		buttonCancel = (Button) findViewById(R.id.selectphotomode_cancel);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.selectphotomode_photo:
			try {
				// 启动QQ
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.tencent.mobileqq",
						"com.tencent.mobileqq.activity.SplashActivity");
				intent.setComponent(comp);
				// QQ is opened with the MAIN action on its splash activity; the Weibo intent below
				// sets only the component.
				intent.setAction("android.intent.action.MAIN");
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, "QQ启动失败，请检查是安装最新版本", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.selectphotomode_xiangce:
			try {
				// 启动新浪微博
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.sina.weibo",
						"com.sina.weibo.SplashActivity");
				intent.setComponent(comp);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, "新浪微博启动失败，请检查是安装最新版本", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.selectphotomode_cancel:
			this.finish();
			break;

		default:
			break;
		}
	}

}

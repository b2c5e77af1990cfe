/*
 * Hosts four tab screens in a TabHost that is driven by a custom bottom row of image buttons, plus
 * a fifth button that opens the publish screen as a separate activity. onCreate finds the buttons,
 * registers a broadcast receiver, builds one intent per tab and adds the tabs, and onResume
 * attaches the click listeners. Each click first resets every tab button to its plain image and
 * then highlights the chosen one. The receiver either leaves for the login screen or shows or
 * hides a new-activity marker from counts held on the application object.
 */
package com.jalvilio;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilio.myapp.MyApp;
import com.jalvilio.views.answerquestion.UIAnswerQuestinActivity;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.more.More;
import com.jalvilio.views.publish.UIPublishActivity;
import com.jalvilio.views.source.UIsourceActivity;
import com.jalvilio.views.wdwd.UIwdwtActivity;

public class MainActivity extends TabActivity implements View.OnClickListener {
	private Intent zxwdIntent;// 最新问答界面
	private Intent wdwdIntent;// 我的问答界面
	private Intent kcIntent;// 课程界面
	private Intent gdIntent;// 更多界面
	private TabHost tabHost;
	private ImageButton imgButtonZxwd;// 最新问答
	private ImageButton imgButtonWdwd;// 我的问答
	private ImageButton imgButtonKc;// 课程
	private ImageButton imgButtonGd;// 更多
	private ImageButton imgButtonTw;// 图文
	private TextView tv_new;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it hears broadcasts for the whole
	 * life of this activity, not only while it is visible.
	 */
	private Myreciver myreciver;
	private MyApp app;
	private Drawable img_new;
	private Resources res;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_navigation);
		app = (MyApp) getApplication();
		// 底部导航页
		imgButtonZxwd = (ImageButton) findViewById(R.id.navigation_zxwd);
		imgButtonWdwd = (ImageButton) findViewById(R.id.navigation_wdwd);
		imgButtonTw = (ImageButton) findViewById(R.id.navigation_tw);
		imgButtonKc = (ImageButton) findViewById(R.id.navigation_kc);
		imgButtonGd = (ImageButton) findViewById(R.id.navigation_gd);

		tv_new = (TextView) findViewById(R.id.tv_new);

		tabHost = this.getTabHost();

		myreciver = new Myreciver();
		IntentFilter filter = new IntentFilter();
		// Senders must use exactly this action string, and onReceive compares against the same
		// string again.
		filter.addAction("message for close");
		registerReceiver(myreciver, filter);

		zxwdIntent = new Intent(this, UIAnswerQuestinActivity.class);

		wdwdIntent = new Intent(this, UIwdwtActivity.class);
		gdIntent = new Intent(this, More.class);
		kcIntent = new Intent(this, UIsourceActivity.class);

		// The tab intents must be built before this call, because initTabs passes them to the tab
		// specs as content.
		initTabs();
		// Matches the first added tab, ZXWD, which the TabHost shows first, so the highlight
		// starts in step with the visible tab.
		imgButtonZxwd.setImageResource(R.drawable.zxwd_bottombutton2);// 默认选中最新问答按钮
	}

	@Override
	protected void onResume() {
		super.onResume();
		imgButtonZxwd.setOnClickListener(this);
		imgButtonWdwd.setOnClickListener(this);
		imgButtonTw.setOnClickListener(this);
		imgButtonKc.setOnClickListener(this);
		imgButtonGd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Clearing all highlights first means each case only has to set its own button. The
		// publish case sets none, so after it every tab button is plain while the current tab
		// stays in place.
		setImgButtonSrcDefault();
		switch (v.getId()) {

		case R.id.navigation_zxwd:
			imgButtonZxwd.setImageResource(R.drawable.zxwd_bottombutton2);
			// These tags must equal the strings given to newTabSpec in initTabs.
			tabHost.setCurrentTabByTag("ZXWD");
			break;
		case R.id.navigation_wdwd:
			imgButtonWdwd.setImageResource(R.drawable.wdwd_bottombutton2);
			tabHost.setCurrentTabByTag("WDWD");
			break;
		case R.id.navigation_tw:
			// Publishing is not a tab: it opens as its own activity on top of this one.
			Intent intent = new Intent(this,UIPublishActivity.class);
			this.startActivity(intent);
			break;
		case R.id.navigation_kc:
			imgButtonKc.setImageResource(R.drawable.kc_bottombutton2);
			tabHost.setCurrentTabByTag("KC");
			break;
		case R.id.navigation_gd:
			imgButtonGd.setImageResource(R.drawable.gd_bottombutton2);
			tabHost.setCurrentTabByTag("GD");
			break;
		}
	}

	private void setImgButtonSrcDefault() {
		imgButtonZxwd
				.setImageResource(R.drawable.zxwd_bottombutton);
		imgButtonWdwd
				.setImageResource(R.drawable.wdwd_bottombutton);
		imgButtonKc.setImageResource(R.drawable.kc_bottombutton);
		imgButtonGd.setImageResource(R.drawable.gd_bottombutton);
	}

	private void initTabs() {
		if (tabHost != null) {

		} else {
			Toast.makeText(this, "tabhost是空", Toast.LENGTH_LONG);
		}
		// Tabs are added in this order, so ZXWD is index 0. Each tab embeds the activity that its
		// intent starts.
		tabHost.addTab(tabHost.newTabSpec("ZXWD").setIndicator("ZXWD").setContent(zxwdIntent));
		tabHost.addTab(tabHost.newTabSpec("WDWD").setIndicator("WDWD").setContent(wdwdIntent));
		tabHost.addTab(tabHost.newTabSpec("KC").setIndicator("KC").setContent(kcIntent));
		tabHost.addTab(tabHost.newTabSpec("GD").setIndicator("GD").setContent(gdIntent));
	}

	class Myreciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("message for close")) {
				// The int extra "message" with value 0 means leave for login: the login screen is
				// started and this activity is finished. The default of -1 when the extra is
				// absent matches neither branch.
				if (intent.getIntExtra("message", -1) == 0) {
					Intent intent1 = new Intent(MainActivity.this,
							UILoginActivity.class);
					startActivity(intent1);
					tabHost = null;
					finish();
				}
				if (intent.getIntExtra("message", -1) == 1) {
					// The value 1 refreshes the marker. tv_new is shown when result has a positive
					// at or reply count and is hidden otherwise, and nothing changes while result
					// is null.
					if (app.result ==null) {
						
					}else {
						
						if (app.result.at > 0 || app.result.reply > 0) {
							tv_new.setVisibility(View.VISIBLE);
						}else {
							tv_new.setVisibility(View.GONE);
						}
					}
						
				}
			}
			
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(myreciver);
	}
}

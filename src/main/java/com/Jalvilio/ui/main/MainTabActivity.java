/*
 * Hosts four tab pages, each an activity started by intent: home, all courses, my courses and
 * downloads. They are added in that order, so their indexes run 0 to 3, and the screen opens on
 * the home tab.
 */
package com.Jalvilio.ui.main;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.Jalvilio.R;
import com.Jalvilio.ui.allcourse.AllCourseActivity;
import com.Jalvilio.ui.download.DownloadActivity;
import com.Jalvilio.ui.home.HomeActivity;
import com.Jalvilio.ui.mycourse.MyCourseActivity;

/**
 * 课程应用的入口：底部四个标签 首页、全部课程、我的课程、下载管理。
 * 各页面按下标切换标签（1 全部课程，3 下载管理）。
 */
public class MainTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "home", R.string.category_home, HomeActivity.class);
		addTab(tabHost, "allcourse", R.string.category_allcourse, AllCourseActivity.class);
		addTab(tabHost, "mycourse", R.string.category_mycourse, MyCourseActivity.class);
		addTab(tabHost, "download", R.string.category_download, DownloadActivity.class);
		tabHost.setCurrentTab(0);
	}

	/**
	 * The indicator is the text of the string resource, the content is an intent for the given
	 * activity class, and the tag identifies the tab within the TabHost.
	 */
	private void addTab(TabHost tabHost, String tag, int label, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
				.setContent(new Intent(this, cls)));
	}
}

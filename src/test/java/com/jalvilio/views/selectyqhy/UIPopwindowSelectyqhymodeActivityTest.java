/*
 * Checks the invite chooser against a package manager that knows only one external launcher
 * activity. With activity checking on, the photo-mode button must start exactly that component
 * with ACTION_MAIN, while the album button, whose target is unknown, must show its failure toast
 * and start nothing.
 */
package com.jalvilio.views.selectyqhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvilio.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import testing.ServerTest;

/** 邀请好友: QQ and Weibo are other apps, started by intent when installed. */
public class UIPopwindowSelectyqhymodeActivityTest extends ServerTest {

	private static final ComponentName QQ = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");

	@Before
	public void onlyInstalledAppsStart() throws Exception {
		// With activity checking on, Robolectric makes startActivity throw
		// ActivityNotFoundException for any intent that resolves to no known activity, which is
		// how the second test reaches its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(QQ);
		// The ACTION_MAIN filter lets the launch intent resolve to this component; without it the
		// first test would also fail to start anything.
		pm.addIntentFilterForActivity(QQ, new IntentFilter(Intent.ACTION_MAIN));
	}

	@Test
	public void installedQqIsStarted() {
		UIPopwindowSelectyqhymodeActivity invite = Robolectric.setupActivity(UIPopwindowSelectyqhymodeActivity.class);
		invite.findViewById(R.id.selectphotomode_photo).performClick();
		Intent qq = shadowOf(invite).getNextStartedActivity();
		assertEquals(QQ, qq.getComponent());
		assertEquals(Intent.ACTION_MAIN, qq.getAction());
	}

	@Test
	public void absentWeiboGivesItsToast() {
		UIPopwindowSelectyqhymodeActivity invite = Robolectric.setupActivity(UIPopwindowSelectyqhymodeActivity.class);
		invite.findViewById(R.id.selectphotomode_xiangce).performClick();
		assertEquals("新浪微博启动失败，请检查是安装最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(invite).getNextStartedActivity());
	}
}

/*
 * Checks MainActivity with a freshly added QaState user signed in through the "user_info"
 * preferences. It covers the bottom buttons switching tabs and pressed icons, the publish button
 * starting UIPublishActivity, a single shown title bar when the TabHostShadows host the tabs, and
 * the unread badge following Controller's counts. signedIn makes a new user and token for each
 * test, so count changes never carry across tests.
 */
package com.jalvilio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jalvilio.myapp.MyApp;
import com.jalvilio.views.publish.UIPublishActivity;
import com.jalvilio.views.ts.Controller;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.QaState;
import testing.ServerTest;
import testing.TabHostShadows;

public class MainActivityTest extends ServerTest {
	private QaState.User user;
	private String token;
	private MainActivity main;

	@Before
	public void signedIn() {
		// nanoTime in the address keeps every test's user new.
		user = QaState.addUser("main" + System.nanoTime() + "@example.com", "123456");
		token = QaState.newToken(user);
		// The session is written before the activity is set up on the next line.
		prefs().edit().putString("token", token).putString("user_id", user.id).commit();
		main = Robolectric.setupActivity(MainActivity.class);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	private int icon(int id) {
		// getCreatedFromResId gives the drawable resource the button shows. In the asserts, the
		// current tab's button shows the variant ending in 2 and the others show the plain one.
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void bottomButtonsSwitchTabsAndIconsAndPublishOpensItsScreen() {
		assertEquals(R.drawable.zxwd_bottombutton2, icon(R.id.navigation_zxwd));
		main.findViewById(R.id.navigation_gd).performClick();
		assertEquals("GD", main.getTabHost().getCurrentTabTag());
		assertEquals(R.drawable.gd_bottombutton2, icon(R.id.navigation_gd));
		assertEquals(R.drawable.zxwd_bottombutton, icon(R.id.navigation_zxwd));
		main.findViewById(R.id.navigation_zxwd).performClick();
		assertEquals("ZXWD", main.getTabHost().getCurrentTabTag());
		assertEquals(R.drawable.gd_bottombutton, icon(R.id.navigation_gd));
		main.findViewById(R.id.navigation_tw).performClick();
		assertEquals(UIPublishActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static int shownTitles(View v) {
		// Counts every shown view with android.R.id.title, recursing through view groups; a
		// doubled title bar would give 2.
		int n = v.getId() == android.R.id.title && v.isShown() ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += shownTitles(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/** The tabs hosted as on a device: one title bar over the tab's own header. */
	@Test
	@Config(shadows = {TabHostShadows.Host.class, TabHostShadows.Spec.class, TabHostShadows.Tabs.class,
			TabHostShadows.Group.class, TabHostShadows.Children.class})
	public void theMainScreenShowsOneTitleBar() {
		assertEquals(1, shownTitles(main.getWindow().getDecorView()));
	}

	@Test
	public void badgeFollowsTheUnreadCounts() throws Exception {
		MyApp app = (MyApp) main.getApplication();
		View badge = main.findViewById(R.id.tv_new);
		// With 2 replies pending the badge must turn visible; after resetCount brings the stub
		// count to 0, a new getCount must hide it.
		user.reply = 2;
		app.result = Controller.getCount(token, main);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		Controller.resetCount(3, token, main);
		assertEquals(0, user.reply);
		app.result = Controller.getCount(token, main);
		waitFor(() -> badge.getVisibility() == View.GONE);
	}
}

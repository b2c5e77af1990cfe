/*
 * Tests the More tab: each entry starts its screen, and the daily points go through
 * updatecoin.html only once per day, with the day kept in a local database. A refusal by the
 * server leaves the day open, and signing out clears the session and starts UILoginActivity.
 * signIn and userInfo write and read the same "user_info" preferences the app uses; MoreGrxxTest
 * reuses signIn. Counts of stub server calls show whether a step reached the server at all.
 */
package com.jalvilio.views.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.jalvilio.MainActivity;
import com.jalvilio.R;
import com.jalvilio.activitys.FeedbackActivity;
import com.jalvilio.utils.MoreCoinDBHelper;
import com.jalvilio.views.contacts.UIContactsActivity;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.selectyqhy.UIPopwindowSelectyqhymodeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.QaState.User;
import stub.StubServer;
import testing.ServerTest;

/** The "more" tab (GD): its entries, the daily points and signing out. */
public class MoreTest extends ServerTest {

	/**
	 * The preference file the app keeps its session and coin counts in; tests seed it and read it
	 * directly.
	 */
	static SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	/** user_info as UILoginActivity stores it after signing in; answers the token. */
	static String signIn(String login) {
		User u = QaState.byLogin(login);
		// A fresh server token for the user, stored with id, coins and exp so the screen starts in
		// step with the server's record.
		String token = QaState.newToken(u);
		userInfo().edit().putString("token", token).putString("user_id", u.id)
				.putInt("coins", u.coins).putInt("exp", u.exp).commit();
		return token;
	}

	private static long calls(String path) {
		synchronized (StubServer.calls) {
			// Counts under the list's lock, as every reader of StubServer.calls here does.
			return StubServer.calls.stream().filter(c -> c.path.endsWith(path)).count();
		}
	}

	private static String next(More more, int id) {
		more.findViewById(id).performClick();
		// Each call takes one started intent off the queue, so entries must be checked in the
		// order they are clicked.
		return shadowOf(more).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void entriesOpenTheirScreens() {
		signIn("xiaoming@example.com");
		More more = Robolectric.setupActivity(More.class);
		more.findViewById(R.id.more_grxx).performClick();
		Intent profile = shadowOf(more).getNextStartedActivity();
		assertEquals(MoreGrxx.class.getName(), profile.getComponent().getClassName());
		// The profile entry passes the signed-in id and the flag 123, the same extras MoreGrxxTest
		// opens the profile with.
		assertEquals("1", profile.getStringExtra("user_id"));
		assertEquals(123, profile.getIntExtra("flag", -1));
		assertEquals(UIContactsActivity.class.getName(), next(more, R.id.more_lxr));
		assertEquals(MoreCzhy.class.getName(), next(more, R.id.more_czhy));
		assertEquals(UIPopwindowSelectyqhymodeActivity.class.getName(), next(more, R.id.more_yqhy));
		assertEquals(FeedbackActivity.class.getName(), next(more, R.id.more_feedback));
		assertEquals(MoreGyjf.class.getName(), next(more, R.id.more_gyjf));
		// Started separately because the queue gives only the intent, not the activity.
		MoreGyjf about = Robolectric.setupActivity(MoreGyjf.class);
		assertTrue(shadowOf(about.getWindow().getDecorView()).innerText().contains("每天可领取一次"));
	}

	@Test
	public void dailyPointsOnceADay() throws Exception {
		signIn("xiaoli@example.com");
		User u = QaState.byLogin("xiaoli@example.com");
		// Both the server's count and the stored preference are noted, as a claim must raise both
		// by the same amount.
		int coins = u.coins, stored = userInfo().getInt("coins", -1);
		More more = Robolectric.setupActivity(More.class);
		TextView mrjf = more.findViewById(R.id.more_mrjf);
		mrjf.performClick();
		// The label gains its "taken" suffix once the claim has been answered.
		waitFor(() -> mrjf.getText().toString().equals("每日积分赠送（今日已领取）"));
		Matcher m = Pattern.compile("恭喜您获得了(\\d+)积分哦").matcher(ShadowToast.getTextOfLatestToast());
		assertTrue(m.matches());
		int n = Integer.parseInt(m.group(1));
		// The amount varies; the test accepts 5 to 14, e.g. a toast granting 7 must move coins
		// from c to c+7 both on the server and in preferences.
		assertTrue(n >= 5 && n <= 14);
		assertEquals(coins + n, u.coins);
		assertEquals(stored + n, userInfo().getInt("coins", -1));

		// the same day, back on the tab: already shown as taken, and refused without asking the server
		long before = calls("updatecoin.html");
		More again = Robolectric.setupActivity(More.class);
		TextView mrjf2 = again.findViewById(R.id.more_mrjf);
		// A new screen shows the day as taken before any click.
		assertEquals("每日积分赠送（今日已领取）", mrjf2.getText().toString());
		mrjf2.performClick();
		waitFor(() -> "今日赠送的积分已领过了哦".equals(ShadowToast.getTextOfLatestToast()));
		// Refused locally: the count of coin requests is unchanged.
		assertEquals(before, calls("updatecoin.html"));
		assertEquals(coins + n, u.coins);
	}

	@Test
	public void anEarlierDaysClaimDoesNotCount() throws Exception {
		String token = signIn("xiaogang@example.com");
		ContentValues yesterday = new ContentValues();
		yesterday.put("token", token);
		// 86400000 ms is one day back, formatted as yyyy-MM-dd.
		yesterday.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)));
		// Writes a claim row for this token into the app's database file and table, to show that a
		// claim from another day does not block today's.
		MoreCoinDBHelper db = new MoreCoinDBHelper(RuntimeEnvironment.getApplication(), "everyday_coins.db", null, 2);
		db.getWritableDatabase().insert("everyday_coins", null, yesterday);
		db.close();
		More more = Robolectric.setupActivity(More.class);
		TextView mrjf = more.findViewById(R.id.more_mrjf);
		// The plain label, without a suffix, means not yet taken.
		assertEquals("每日积分赠送", mrjf.getText().toString());
		mrjf.performClick();
		waitFor(() -> mrjf.getText().toString().equals("每日积分赠送（今日已领取）"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("恭喜您获得了"));
	}

	/** Mended: a refusal by the server used to mark the day as taken (message 3) instead of showing it. */
	@Test
	public void serverRefusalIsShownAndTheDayStaysOpen() throws Exception {
		// A token the server does not know, and no user_id; the server answers with a refusal the
		// screen must show as it is.
		userInfo().edit().putString("token", "expired-token").commit();
		More more = Robolectric.setupActivity(More.class);
		TextView mrjf = more.findViewById(R.id.more_mrjf);
		mrjf.performClick();
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the label reads as open for today.
		assertEquals("每日积分赠送（今日可领取）", mrjf.getText().toString());
		More again = Robolectric.setupActivity(More.class);
		// A new screen shows the plain label, so the refusal left no claim recorded for today.
		assertEquals("每日积分赠送", ((TextView) again.findViewById(R.id.more_mrjf)).getText().toString());
	}

	@Test
	public void signingOutClearsTheSessionAndShowsTheSignIn() {
		signIn("xiaoming@example.com");
		// Opened first so the test can check the main screen is finished too.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		More more = Robolectric.setupActivity(More.class);
		more.findViewById(R.id.more_zxzh).performClick();
		// Runs work posted to the main looper so sign-out completes before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(userInfo().getString("token", null));
		assertFalse(userInfo().contains("user_id"));
		assertTrue(more.isFinishing());
		assertTrue(main.isFinishing()); // mended: the main screen stayed, its tabs gone
		// The sign-in screen is started from the main screen, not from More.
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(UILoginActivity.class.getName(), toLogin.getComponent().getClassName());
	}
}

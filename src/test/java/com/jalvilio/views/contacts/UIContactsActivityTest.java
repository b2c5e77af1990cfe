/*
 * Exercises the contacts screen against the stub server's shared QaState. Each test signs a user
 * in by writing a token into "user_info", opens the activity, and waits for a pull-down list to
 * fill. It then reads that list back as "name|detail|control" strings. Before each test, setup
 * copies the follows, users, groups and per-user fan counts, and resets follows to the seeded
 * data. Teardown puts all of these back, so tests can add users, groups, relations and positions
 * without affecting later tests. Every access to QaState's collections here holds the QaState
 * class lock.
 */
package com.jalvilio.views.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.views.answerquestion.PullDownView;
import com.jalvilio.views.login.UILoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** 联系人 (from More): following and fans with follow/unfollow, groups, nearby users, the new-fan badge, paging. */
@Config(qualifiers = "w360dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIContactsActivityTest extends ServerTest {

	/**
	 * Snapshot of the follow relations taken before the test; restoreServerState puts it back
	 * whole.
	 */
	private List<String[]> follows;
	private List<QaState.User> users;
	private List<QaState.Group> groups;
	/**
	 * Each user's follow field keyed by user id, saved because tests overwrite it in place; the
	 * field acts as the new-fan count, as the badge test and the follow-back check show.
	 */
	private final Map<String, Integer> fans = new HashMap<>();

	@Before
	public void keepServerState() {
		synchronized (QaState.class) {
			follows = new ArrayList<>(QaState.follows);
			users = new ArrayList<>(QaState.users);
			groups = new ArrayList<>(QaState.groups);
			// Values are saved separately from the user list because the User objects themselves
			// stay shared and only their fields change.
			for (QaState.User u : users) fans.put(u.id, u.follow);
			// Follows are rebuilt from the seeded data in QaState.data, so every test starts from
			// the same relations whatever ran before.
			QaState.follows.clear(); // the seeded relations
			for (int i = 0; i < QaState.data.getJSONArray("follows").size(); i++) {
				QaState.follows.add(QaState.data.getJSONArray("follows").getJSONArray(i).toArray(new String[0]));
			}
		}
	}

	@After
	public void restoreServerState() {
		synchronized (QaState.class) {
			QaState.follows.clear();
			QaState.follows.addAll(follows);
			// retainAll removes only the users and groups a test added; the original objects stay
			// in place.
			QaState.users.retainAll(users);
			QaState.groups.retainAll(groups);
			for (QaState.User u : users) u.follow = fans.get(u.id);
			// Drops the position that the nearby test uploads for user 1, so the no-provider
			// test's assertNull holds in any test order.
			QaState.positions.remove("1");
		}
	}

	/** The sign-in state UILoginActivity keeps, with a token the server handed out. */
	static void signIn(QaState.User u) {
		// The token comes from the stub server's own QaState.newToken, so requests made with it
		// are recognised as user u.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(u)).putString("user_id", u.id).commit();
	}

	private static UIContactsActivity open(QaState.User u) {
		// The session has to be stored before setupActivity, because the activity checks it while
		// it is being created, as withoutSignInGoesToSignIn shows.
		signIn(u);
		return Robolectric.setupActivity(UIContactsActivity.class);
	}

	/** The list's "正在刷新..." header is gone. */
	private static boolean loaded(UIContactsActivity a, int pullDownId) {
		// Child 0 of the PullDownView is taken to be the refreshing header; once it is GONE the
		// load has finished, even when the list is empty.
		return ((PullDownView) a.findViewById(pullDownId)).getChildAt(0).getVisibility() == View.GONE;
	}

	private static ListView list(UIContactsActivity a, int pullDownId) {
		return ((PullDownView) a.findViewById(pullDownId)).getListView();
	}

	/** The rows shown: name | detail | the visible control's text. */
	private static List<String> rows(UIContactsActivity a, int pullDownId) {
		ListView list = list(a, pullDownId);
		List<String> out = new ArrayList<>();
		// Only children that are currently laid out are read, so rows below the screen would be
		// missing; the class's tall screen qualifier gives room for the 13 rows in the paging
		// test.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = row.findViewById(R.id.at_friends_item_textview_name);
			// Rows without a name view, such as the "更多" footer, are skipped.
			if (name == null) continue;
			String control = "";
			// The last visible control among the four wins; group rows show none of them, so their
			// third field is empty, as in "…|已有2名同学|".
			for (int id : new int[] {R.id.friends_item_qxgz, R.id.friends_item_jgz, R.id.friends_item_gztv, R.id.friends_item_fjtv}) {
				TextView v = row.findViewById(id);
				if (v.getVisibility() == View.VISIBLE) control = v.getText().toString();
			}
			out.add(name.getText() + "|" + ((TextView) row.findViewById(R.id.at_friends_item_textview_school)).getText() + "|" + control);
		}
		return out;
	}

	/**
	 * Returns the laid-out row whose name matches exactly, and fails with the missing name in the
	 * message instead of returning null.
	 */
	private static View row(UIContactsActivity a, int pullDownId, String name) {
		ListView list = list(a, pullDownId);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.at_friends_item_textview_name);
			if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void unfollowOnFollowingAndFollowBackOnFans() throws Exception {
		UIContactsActivity a = open(QaState.byId("1"));
		int gz = R.id.at_friends_pulldown_listview_gz, fs = R.id.at_friends_pulldown_listview_fs;
		// The following tab loads on open; waiting for the row count instead of for loaded()
		// ensures the rows are laid out before they are read.
		waitFor(() -> rows(a, gz).size() == 2);
		assertEquals(Arrays.asList("小刚|第一中学|取消关注", "小红|实验中学|取消关注"), rows(a, gz));

		// Clicking the row's cancel control removes both the row and the relation 1→2 from the
		// server state.
		row(a, gz, "小红").findViewById(R.id.friends_item_qxgz).performClick();
		waitFor(() -> rows(a, gz).size() == 1);
		assertEquals("已取消关注小红", ShadowToast.getTextOfLatestToast());
		assertFalse(QaState.follows("1", "2"));

		// Opening the fans tab starts its load; after the unfollow above, user 1 follows neither
		// fan, so both rows offer the follow control.
		a.findViewById(R.id.at_friends_radiobutton_fs).performClick();
		waitFor(() -> rows(a, fs).size() == 2);
		assertEquals(Arrays.asList("小丽|实验中学|加关注", "小红|实验中学|加关注"), rows(a, fs));
		// Her count is read first so the check at the end proves that a follow adds exactly one
		// new fan.
		int herNewFans = QaState.byId("2").follow;
		row(a, fs, "小红").findViewById(R.id.friends_item_jgz).performClick();
		// A follow changes that row's control to the followed text in place; the row is not
		// removed.
		waitFor(() -> rows(a, fs).contains("小红|实验中学|已关注"));
		assertEquals("已关注小红", ShadowToast.getTextOfLatestToast());
		assertTrue(QaState.follows("1", "2"));
		assertEquals(herNewFans + 1, QaState.byId("2").follow);
	}

	@Test
	public void groupsShowTheirSize() throws Exception {
		UIContactsActivity a = open(QaState.byId("1"));
		a.findViewById(R.id.at_friends_radiobutton_qz).performClick();
		int qz = R.id.at_friends_pulldown_listview_qz;
		waitFor(() -> rows(a, qz).size() == 2);
		assertEquals(Arrays.asList("第一中学高三(1)班|已有2名同学|", "数学兴趣小组|已有3名同学|"), rows(a, qz));
		((CheckBox) row(a, qz, "数学兴趣小组").findViewById(R.id.qz_check)).performClick();
		assertTrue(a.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("state_xz", false));
		ListView list = list(a, qz); // the row made again (scrolled back, or a refresh) stays ticked
		// getView with a null convertView builds a fresh row for the second group, so the tick has
		// to come from the adapter's data and not from the reused view.
		assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.qz_check)).isChecked());
	}

	@Test
	public void nearbyUsersWithTheirDistance() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		// The activity reads the last known location of the network provider, so the provider is
		// enabled and given this fixed position.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		UIContactsActivity a = open(QaState.byId("1"));
		a.findViewById(R.id.at_friends_radiobutton_fj).performClick();
		int fj = R.id.at_friends_pulldown_listview_fj;
		waitFor(() -> rows(a, fj).size() == 3);
		// Rows are ordered by increasing distance in whole metres; the next two assertions show
		// that the activity uploaded the fixed position for user 1.
		assertEquals(Arrays.asList("小红|实验中学|相距 145 米", "小刚|第一中学|相距 299 米", "小丽|实验中学|相距 1648 米"), rows(a, fj));
		assertEquals(39.9087, QaState.positions.get("1")[0], 1e-9);
		assertEquals(116.3975, QaState.positions.get("1")[1], 1e-9);
	}

	@Test
	public void withoutLocationProviderNearbySaysSo() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With no network provider, the nearby tab shows its toast and uploads no position.
		shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
		UIContactsActivity a = open(QaState.byId("1"));
		a.findViewById(R.id.at_friends_radiobutton_fj).performClick();
		waitFor(() -> "此手机不支持GPS".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(QaState.positions.get("1"));
	}

	@Test
	public void newFansBadgeShowsOnFollowingAndIsReset() throws Exception {
		// Gives user 1 two new fans before opening, so the following tab shows the badge.
		QaState.byId("1").follow = 2;
		UIContactsActivity a = open(QaState.byId("1"));
		RadioButton gzTab = a.findViewById(R.id.at_friends_radiobutton_gz);
		// Index 2 of getCompoundDrawables is the right-hand drawable, where the badge sits.
		waitFor(() -> gzTab.getCompoundDrawables()[2] != null);
		assertEquals(R.drawable.mwd_new, shadowOf(gzTab.getCompoundDrawables()[2]).getCreatedFromResId());
		// The activity resets the server-side count to zero; the badge itself stays until the tab
		// changes.
		waitFor(() -> QaState.byId("1").follow == 0);
		a.findViewById(R.id.at_friends_radiobutton_fs).performClick();
		assertNull(gzTab.getCompoundDrawables()[2]);
	}

	/** A new user following 13: pull down reloads the first 10; "more" then asks from 10 even after the other tabs loaded. */
	@Test
	public void refreshAndMoreOnFollowing() throws Exception {
		QaState.User me = QaState.addUser("paging@example.com", "123456");
		// The new user follows classmates 1 to 12; classmate 13 is added after the first load, so
		// only a refresh can show it.
		for (int i = 1; i <= 13; i++) {
			QaState.User u = QaState.addUser("classmate" + i + "@example.com", "123456");
			u.name = "同学" + i;
			if (i < 13) synchronized (QaState.class) { QaState.follows.add(new String[] {me.id, u.id}); }
		}
		UIContactsActivity a = open(me);
		int gz = R.id.at_friends_pulldown_listview_gz;
		waitFor(() -> rows(a, gz).size() == 10);
		// The most recent follow comes first; substring(0, 6) covers "同学12" and the two
		// separators, and the school is empty because these users have none.
		assertEquals("同学12||", rows(a, gz).get(0).substring(0, 6));

		synchronized (QaState.class) { QaState.follows.add(new String[] {me.id, QaState.byLogin("classmate13@example.com").id}); }
		PullDownView view = a.findViewById(gz);
		// A drag from y 10 down to y 400 and a release there pulls the list far enough to refresh;
		// each touch lets the main looper run for 300 ms.
		touch(view, MotionEvent.ACTION_DOWN, 10);
		touch(view, MotionEvent.ACTION_MOVE, 400);
		touch(view, MotionEvent.ACTION_UP, 400);
		// A refresh still shows one page of 10, now led by the newly followed classmate 13.
		waitFor(() -> rows(a, gz).size() == 10 && rows(a, gz).get(0).startsWith("同学13|"));

		// The fans and groups tabs load before "more" is used, which shows that their loads leave
		// the following tab's paging offset alone.
		a.findViewById(R.id.at_friends_radiobutton_fs).performClick();
		a.findViewById(R.id.at_friends_radiobutton_qz).performClick();
		waitFor(() -> loaded(a, R.id.at_friends_pulldown_listview_fs) && loaded(a, R.id.at_friends_pulldown_listview_qz));
		a.findViewById(R.id.at_friends_radiobutton_gz).performClick();
		ListView list = list(a, gz);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The adapter's last item is the "更多" footer; building it with getView and clicking it
		// requests the next page.
		adapter.getView(adapter.getCount() - 1, null, list).performClick(); // "更多"
		// 10 rows plus the remaining 3 gives 13, and the oldest follow comes last.
		waitFor(() -> rows(a, gz).size() == 13);
		assertEquals("同学1||取消关注", rows(a, gz).get(12));
		// The second answer holds fewer rows than a page, so the toast reports that there is
		// nothing more.
		assertEquals("暂时没有更多信息", ShadowToast.getTextOfLatestToast());
		StubServer.Req more;
		synchronized (StubServer.calls) {
			// The last friends.html call recorded is the "more" request; its start_at of 10 equals
			// the number of rows already shown.
			more = StubServer.calls.stream().filter(c -> c.path.endsWith("friends.html")).reduce((x, y) -> y).get();
		}
		assertEquals("10", more.get("start_at"));
	}

	/** A member of 11 groups: "更多" on groups asks from the 11th, and no group shows twice. */
	@Test
	public void moreOnGroupsShowsEachGroupOnce() throws Exception {
		// Eleven groups is one more than the first page shows, so exactly one group arrives with
		// "更多".
		QaState.User me = QaState.addUser("groups@example.com", "123456");
		synchronized (QaState.class) {
			for (int i = 1; i <= 11; i++) {
				QaState.Group g = new QaState.Group();
				g.group_id = String.valueOf(900 + i);
				g.group_name = "小组" + i;
				g.members.add(me.id);
				QaState.groups.add(g);
			}
		}
		UIContactsActivity a = open(me);
		a.findViewById(R.id.at_friends_radiobutton_qz).performClick();
		ListView list = list(a, R.id.at_friends_pulldown_listview_qz);
		// getCount includes the footer: 10 groups plus the footer make 11.
		waitFor(() -> list.getCount() == 11); // and the "更多" footer
		// Position 10 is the footer at this point.
		list.getAdapter().getView(10, null, list).performClick();
		waitFor(() -> "暂时没有更多信息".equals(ShadowToast.getTextOfLatestToast()));
		// The count stays at 11, but position 10 now holds a group, so the footer is gone and the
		// count is made up only of groups.
		assertEquals(11, list.getCount());
		assertEquals("小组11", ((FriendsBean) list.getItemAtPosition(10)).name);
	}

	private static void touch(View target, int action, float y) {
		// Down time and event time are equal and x is fixed at 50; running the main looper for 300
		// ms after each event lets the view's posted work and animation run.
		long t = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void withoutSignInGoesToSignIn() throws Exception {
		// No session is stored, so the activity shows a toast, starts the sign-in screen and
		// finishes itself.
		UIContactsActivity a = Robolectric.setupActivity(UIContactsActivity.class);
		assertEquals("没有获取到登录信息，请重新登陆!", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UILoginActivity.class.getName(), next.getComponent().getClassName());
		waitFor(a::isFinishing);
	}

	/** Without network the quit dialog stays up on back: the lists behind it were never made. */
	@Test
	public void withoutNetworkBackKeepsTheQuitDialog() {
		signIn(QaState.byId("1"));
		// A null active network makes the activity show its dialog instead of building the lists.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.setupActivity(UIContactsActivity.class);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Back on the dialog must leave it showing.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}

	/** An error page instead of the follow answer: the wait ends and the row stays. */
	@Test
	public void unfollowAnsweredWithAnErrorPage() throws Exception {
		UIContactsActivity a = open(QaState.byId("1"));
		int gz = R.id.at_friends_pulldown_listview_gz;
		waitFor(() -> rows(a, gz).size() == 2);
		// route returns the previous handler, which the finally block puts back so later tests get
		// the normal follow answer.
		StubServer.Route follow = StubServer.route("follow.html", req -> "<html><body>502 Bad Gateway</body></html>");
		try {
			row(a, gz, "小红").findViewById(R.id.friends_item_qxgz).performClick();
			// The click opens a waiting dialog; the test ends its wait when that dialog closes.
			android.app.AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
			waitFor(() -> !wait.isShowing());
		} finally {
			StubServer.route("follow.html", follow);
		}
		assertEquals(2, rows(a, gz).size());
		assertTrue(QaState.follows("1", "2"));
	}
}

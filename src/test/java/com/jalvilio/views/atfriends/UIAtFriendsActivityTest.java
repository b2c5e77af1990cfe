/*
 * Tests UIAtFriendsActivity, whose radio buttons switch between PullDownView lists. Tapped rows
 * are marked, and finish returns the picked names, user ids and group ids as result extras. Tests
 * that add users, follows or positions to the shared QaState restore it in finally. The tall
 * screen qualifier keeps long lists among the visible children that tap scans.
 */
package com.jalvilio.views.atfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.views.answerquestion.PullDownView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** The @ picker of the publish screen: rows tapped on the tabs go back as names, user ids and group ids. */
@Config(qualifiers = "w360dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIAtFriendsActivityTest extends ServerTest {

	/** Taps the row of that name on the list once it shows; answers the row. */
	private static View tap(UIAtFriendsActivity a, int pullDownId, String name) throws Exception {
		// Rows arrive asynchronously, so waitFor repeats the scan over the visible children; the
		// last row with that name wins.
		ListView list = ((PullDownView) a.findViewById(pullDownId)).getListView();
		// The one-element array lets the lambda hand the found row out.
		View[] row = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = list.getChildAt(i).findViewById(R.id.at_friends_item_textview_name);
				// The null check skips children without a name view, such as the footer.
				if (t != null && name.contentEquals(t.getText())) row[0] = list.getChildAt(i);
			}
			return row[0] != null;
		});
		int position = list.getPositionForView(row[0]);
		list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
		// The row is looked up again after the click and idle, so the returned view is the one the
		// list shows after redrawing.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void pickedFriendsAndGroupGoBackToPublish() throws Exception {
		QaState.User me = QaState.byId("1");
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(me)).putString("user_id", me.id).commit();
		UIAtFriendsActivity a = Robolectric.setupActivity(UIAtFriendsActivity.class);

		View gang = tap(a, R.id.at_friends_pulldown_listview_gz, "小刚");
		assertEquals(View.VISIBLE, gang.findViewById(R.id.at_friends_item_selected).getVisibility());
		a.findViewById(R.id.at_friends_radiobutton_fs).performClick();
		tap(a, R.id.at_friends_pulldown_listview_fs, "小丽");
		a.findViewById(R.id.at_friends_radiobutton_qz).performClick();
		View group = tap(a, R.id.at_friends_pulldown_listview_qz, "数学兴趣小组");
		// A group row's school line shows its member count.
		assertEquals("已有3名同学", ((TextView) group.findViewById(R.id.at_friends_item_textview_school)).getText().toString());

		a.findViewById(R.id.at_friends_button_finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("@小刚@小丽@数学兴趣小组", result.getStringExtra("name"));
		// User ids go into "id" and group ids into "group", each prefixed with @ in tap order,
		// while all names share "name".
		assertEquals("@4@5", result.getStringExtra("id"));
		assertEquals("@2", result.getStringExtra("group"));
		assertTrue(a.isFinishing());
	}

	/** Following 11: "更多" asks from the 11th, and no friend shows twice. */
	@Test
	public void moreOnFollowingShowsEachFriendOnce() throws Exception {
		// Snapshot of the users, restored in finally.
		List<QaState.User> users = new ArrayList<>(QaState.users);
		List<String[]> follows = new ArrayList<>();
		QaState.User me = QaState.addUser("picker@example.com", "123456");
		// Eleven follows from me, one more than a page.
		for (int i = 1; i <= 11; i++) follows.add(new String[] {me.id, QaState.addUser("pal" + i + "@example.com", "123456").id});
		// QaState is locked because the stub server reads the follows concurrently.
		synchronized (QaState.class) { QaState.follows.addAll(follows); }
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
					.putString("token", QaState.newToken(me)).putString("user_id", me.id).commit();
			UIAtFriendsActivity a = Robolectric.setupActivity(UIAtFriendsActivity.class);
			ListView list = ((PullDownView) a.findViewById(R.id.at_friends_pulldown_listview_gz)).getListView();
			waitFor(() -> list.getCount() == 11); // and the "更多" footer
			// Position 10 is the footer below the ten rows.
			list.getAdapter().getView(10, null, list).performClick();
			waitFor(() -> list.getCount() > 11);
			// 12 is eleven friends plus the footer; a repeated first page would give more.
			assertEquals(12, list.getCount());
			// The first follow added appears at position 10, after the ten later ones.
			assertEquals(follows.get(0)[1], ((AtFriendsBean) list.getItemAtPosition(10)).id);
		} finally {
			synchronized (QaState.class) {
				QaState.follows.removeAll(follows);
				QaState.users.retainAll(users);
			}
		}
	}

	/** Without network the quit dialog stays up on back: the lists behind it were never made. */
	@Test
	public void withoutNetworkBackKeepsTheQuitDialog() {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(QaState.byId("1"))).putString("user_id", "1").commit();
		// The network is removed before the activity is created.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.setupActivity(UIAtFriendsActivity.class);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}

	/** A reused row shows its new item: no name, detail or picture left from the old one, none landing late. */
	@Test
	public void aReusedRowShowsOnlyItsNewItem() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(QaState.byId("1"))).putString("user_id", "1").commit();
		UIAtFriendsActivity a = Robolectric.setupActivity(UIAtFriendsActivity.class);
		List<AtFriendsBean> items = new ArrayList<>();
		items.add(new AtFriendsBean("小刚", "第一中学", StubServer.MEDIA_HOST + "head.png", "4"));
		// An item with only an id shows what a reused row keeps from its earlier item.
		items.add(new AtFriendsBean(null, null, null, "9"));
		AtFriendsAdapter adapter = new AtFriendsAdapter(a, items);
		ListView list = new ListView(a);
		// The view made for item 0 is passed back as convertView for item 1.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		ImageView other = (ImageView) adapter.getView(0, null, list).findViewById(R.id.at_friends_item_head_picture);
		// A fresh row for item 0 loads head.png; waiting until its placeholder is replaced gives
		// time for any late load into the reused row too.
		waitFor(() -> shadowOf(other.getDrawable()).getCreatedFromResId() != R.drawable.nwd_head_bg); // the picture came
		assertEquals("", ((TextView) row.findViewById(R.id.at_friends_item_textview_name)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.at_friends_item_textview_school)).getText().toString());
		ImageView head = row.findViewById(R.id.at_friends_item_head_picture);
		// The reused row keeps the placeholder, not item 0's picture.
		assertEquals(R.drawable.nwd_head_bg, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	/** Ten users nearby fill the nearby tab; "更多" adds none of them again. */
	@Test
	public void moreOnNearbyAddsNoOneTwice() throws Exception {
		List<QaState.User> users = new ArrayList<>(QaState.users);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The network provider reports this point as the last known location.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(QaState.byId("1"))).putString("user_id", "1").commit();
		// Seven new users placed nearby, plus the seeded users 2, 4 and 5 kept in finally, fill
		// the ten nearby rows.
		for (int i = 1; i <= 7; i++) QaState.positions.put(QaState.addUser("near" + i + "@example.com", "123456").id, new double[] {39.91, 116.40, 0});
		try {
			UIAtFriendsActivity a = Robolectric.buildActivity(UIAtFriendsActivity.class).setup().get();
			a.findViewById(R.id.at_friends_radiobutton_fj).performClick();
			ListView list = ((PullDownView) a.findViewById(R.id.at_friends_pulldown_listview_fj)).getListView();
			waitFor(() -> list.getCount() == 11); // and the "更多" footer
			View footer = list.getAdapter().getView(10, null, list);
			footer.performClick();
			// The footer's first child group holds the state label as its second child; it reads
			// "更多" again once loading ends.
			TextView state = (TextView) ((ViewGroup) ((ViewGroup) footer).getChildAt(0)).getChildAt(1);
			waitFor(() -> "更多".contentEquals(state.getText()));
			// Still ten rows plus the footer: "更多" added no one twice.
			assertEquals(11, list.getCount());
		} finally {
			synchronized (QaState.class) {
				QaState.users.retainAll(users);
				// Only the seeded positions of users 2, 4 and 5 remain.
				QaState.positions.keySet().retainAll(java.util.Arrays.asList("2", "4", "5"));
			}
		}
	}
}

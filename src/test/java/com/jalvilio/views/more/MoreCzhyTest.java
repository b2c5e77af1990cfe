/*
 * Tests the friend-search screen. A user signed in through MoreTest.signIn searches by name, and
 * the results are read back from the laid-out rows as "name|school|relation" strings. The follow
 * relations and user 4's fan count are copied before each test and put back afterwards, because
 * following from a row changes that shared stub state. Tests that replace a stub route with an
 * error page restore the original route in finally.
 */
package com.jalvilio.views.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilio.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** 查找好友: searching users by name, following them, and opening their profile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreCzhyTest extends ServerTest {

	private List<String[]> follows;
	/**
	 * User 4's follow count, which the follow test raises by following that user.
	 */
	private int fans;

	@Before
	public void keepFollows() {
		synchronized (QaState.class) {
			follows = new ArrayList<>(QaState.follows);
			fans = QaState.byId("4").follow;
		}
	}

	@After
	public void restoreFollows() {
		synchronized (QaState.class) {
			QaState.follows.clear();
			QaState.follows.addAll(follows);
			QaState.byId("4").follow = fans;
		}
	}

	private static MoreCzhy search(String login, String name) throws Exception {
		// Signs in, creates the activity, sets the name and clicks search; it returns without
		// waiting, so callers wait for the rows themselves.
		MoreTest.signIn(login);
		MoreCzhy czhy = Robolectric.setupActivity(MoreCzhy.class);
		((EditText) czhy.findViewById(R.id.search_edittext_moreczhy_moreczhy)).setText(name);
		czhy.findViewById(R.id.search_button_search_moreczhy).performClick();
		return czhy;
	}

	private static ListView list(MoreCzhy czhy) {
		return czhy.findViewById(R.id.search_moreczhy_listview);
	}

	/** The rows shown: name | school | "已关注" or "加关注", whichever is visible. */
	private static List<String> rows(MoreCzhy czhy) {
		List<String> out = new ArrayList<>();
		ListView list = list(czhy);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView followed = row.findViewById(R.id.friends_item_gztv), follow = row.findViewById(R.id.friends_item_jgz);
			out.add(((TextView) row.findViewById(R.id.at_friends_item_textview_name)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.at_friends_item_textview_school)).getText() + "|"
					+ (followed.getVisibility() == View.VISIBLE ? followed : follow).getText());
		}
		return out;
	}

	@Test
	public void emptyNameIsRefusedBeforeAnyCall() throws Exception {
		long before;
		// The call count is taken before the search, so only calls made during this test are
		// checked.
		synchronized (StubServer.calls) { before = StubServer.calls.size(); }
		search("xiaoli@example.com", "");
		assertEquals("请输入好友昵称", ShadowToast.getTextOfLatestToast());
		synchronized (StubServer.calls) {
			assertTrue(StubServer.calls.subList((int) before, StubServer.calls.size()).stream().noneMatch(c -> c.path.endsWith("usersearch.html")));
		}
	}

	@Test
	public void matchesShowTheRelationAndCanBeFollowed() throws Exception {
		MoreCzhy czhy = search("xiaoli@example.com", "小");
		// Three users match; the searcher already follows the first.
		waitFor(() -> list(czhy).getChildCount() == 3);
		assertEquals(Arrays.asList("小明|第一中学|已关注", "小红|实验中学|加关注", "小刚|第一中学|加关注"), rows(czhy));
		// Following the third row records 5→4 on the server and changes only that row.
		list(czhy).getChildAt(2).findViewById(R.id.friends_item_jgz).performClick();
		waitFor(() -> rows(czhy).get(2).endsWith("已关注"));
		assertEquals("已关注小刚", ShadowToast.getTextOfLatestToast());
		assertTrue(QaState.follows("5", "4"));
		// The row between them keeps its follow control.
		assertEquals("小红|实验中学|加关注", rows(czhy).get(1));
	}

	@Test
	public void anotherUsersProfileFromARowCannotChangeTheirPicture() throws Exception {
		MoreCzhy czhy = search("xiaoli@example.com", "红");
		waitFor(() -> list(czhy).getChildCount() == 1);
		// Tapping the head picture starts the profile screen with the row's user id as an extra.
		list(czhy).getChildAt(0).findViewById(R.id.at_friends_item_head_picture).performClick();
		Intent toProfile = shadowOf(czhy).getNextStartedActivity();
		assertEquals("2", toProfile.getStringExtra("user_id"));
		// The profile is built from that same intent, so it loads user 2.
		MoreGrxx grxx = Robolectric.buildActivity(MoreGrxx.class, toProfile).setup().get();
		waitFor(() -> MoreGrxxTest.text(grxx, R.id.grxx_name).length() > 0);
		assertEquals(Arrays.asList("小红", "实验中学", "初二", "95"), Arrays.asList(MoreGrxxTest.text(grxx, R.id.grxx_name),
				MoreGrxxTest.text(grxx, R.id.grxx_school), MoreGrxxTest.text(grxx, R.id.grxx_grade), MoreGrxxTest.text(grxx, R.id.grxx_yynum)));
		// For another user's profile, the picture click shows a toast and starts no activity.
		grxx.findViewById(R.id.grxx_pic).performClick();
		assertEquals("只能更改自己的头像哦！！！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(grxx).getNextStartedActivity());
	}

	/** Mended: a new search changed the rows on its own thread, under a list that could lay itself out. */
	@Test
	public void aNewSearchChangesTheRowsOnTheMainThread() throws Exception {
		MoreCzhy czhy = search("xiaoli@example.com", "小");
		waitFor(() -> list(czhy).getChildCount() == 3);
		((EditText) czhy.findViewById(R.id.search_edittext_moreczhy_moreczhy)).setText("红");
		czhy.findViewById(R.id.search_button_search_moreczhy).performClick();
		ListView list = list(czhy);
		// the answer arrives (a second at most) while the main thread is busy; then a frame lays the list out anew
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 3; i++) Thread.sleep(10);
		// Laying the list out with a bottom one pixel higher forces a fresh layout over the
		// changed data.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
		waitFor(() -> rows(czhy).equals(Arrays.asList("小红|实验中学|加关注")));
	}

	/** Mended: an answer to "follow" that is no JSON (an error page) crashed its task, the dialog stayed. */
	@Test
	public void aFollowAnswerThatIsNoJsonLeavesTheRowAsItWas() throws Exception {
		MoreCzhy czhy = search("xiaoli@example.com", "刚");
		waitFor(() -> list(czhy).getChildCount() == 1);
		// follow.html answers with HTML instead of JSON.
		StubServer.Route follow = StubServer.route("follow.html", req -> "<html>busy</html>");
		try {
			list(czhy).getChildAt(0).findViewById(R.id.friends_item_jgz).performClick();
			// The waiting dialog has to close even though the answer could not be read.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			StubServer.route("follow.html", follow);
		}
		// The row still offers the follow control, because no follow was recorded.
		assertEquals("小刚|第一中学|加关注", rows(czhy).get(0));
	}
}

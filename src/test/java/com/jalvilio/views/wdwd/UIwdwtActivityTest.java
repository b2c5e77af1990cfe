/*
 * Tests UIwdwtActivity under Robolectric against StubServer, whose QaState the test reads and
 * changes in the same JVM. Each test writes a session into the "user_info" preferences, may post
 * through ConnectServer as another user to change the server's data, then opens the tab and waits
 * on the main looper until a list has rows. It then checks rows, badges and the last request
 * StubServer recorded. The session must be written before setupActivity, because the activity
 * reads it while being created. QaSnapshot is taken before each test and restored after it, so
 * posts made in one test do not reach the next.
 */
package com.jalvilio.views.wdwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.myapp.MyApp;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.publish.QaSnapshot;
import com.jalvilio.views.questiondetail.UIQuestionDetailActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** The "my Q&A" tab: my questions, my answers and the questions sent to me, with their badges. */
public class UIwdwtActivityTest extends ServerTest {

	/**
	 * Holds the server's data as it was before this test; restoreServer puts it back.
	 */
	private QaSnapshot server;

	@Before
	public void keepServer() {
		server = new QaSnapshot();
	}

	@After
	public void restoreServer() {
		server.restore();
	}

	/**
	 * The same preferences file the activity reads; signIn fills it and
	 * withoutASessionTheTabSendsToSignIn empties it.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	/** The session UILoginActivity keeps after a real sign-in; answers the token. */
	private static String signIn(QaState.User u) {
		String token = QaState.newToken(u);
		// commit() writes synchronously, so the activity set up next sees this session. A later
		// call for another user overwrites it, which the tests use to post as user 2 and then
		// switch back.
		prefs().edit().putString("token", token).putString("user_id", u.id).putInt("coins", u.coins).putInt("exp", u.exp).commit();
		return token;
	}

	/**
	 * The first tab, my questions, loads on creation. A count above 1 means at least one data row
	 * besides the footer, and a child count above 0 means the list has been laid out.
	 */
	private UIwdwtActivity open() throws Exception {
		UIwdwtActivity tab = Robolectric.setupActivity(UIwdwtActivity.class);
		ListView mtw = list(tab, R.id.pulldown_listview_wdtw);
		waitFor(() -> mtw.getAdapter().getCount() > 1 && mtw.getChildCount() > 0);
		return tab;
	}

	private static ListView list(UIwdwtActivity tab, int id) {
		return ((com.jalvilio.views.answerquestion.PullDownView) tab.findViewById(id)).getListView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Scans from the newest recorded call backwards and matches the path by suffix, so the query
	 * string does not matter. It gives null when no call matched. The list is locked while it is
	 * read, as CourseTest's helpers do.
	 */
	private static StubServer.Req lastCall(String route) {
		synchronized (StubServer.calls) {
			for (int i = StubServer.calls.size() - 1; i >= 0; i--)
				if (StubServer.calls.get(i).path.endsWith(route)) return StubServer.calls.get(i);
		}
		return null;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call looks at the next started
	 * screen. The result is -1 when the intent has no "ID" extra.
	 */
	private static long openedId(UIwdwtActivity tab) {
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(UIQuestionDetailActivity.class.getName(), next.getComponent().getClassName());
		return next.getLongExtra("ID", -1);
	}

	/**
	 * Index 2 of getCompoundDrawables is the right-hand drawable, where a badge appears.
	 */
	private static boolean badged(RadioButton tab) {
		return tab.getCompoundDrawables()[2] != null;
	}

	@Test
	public void myQuestionsShowNewRepliesAndOpeningOneResetsThem() throws Exception {
		QaState.User me = QaState.byLogin("xiaoming@example.com");
		signIn(me);
		QaState.Question mine = QaState.questions.stream().filter(q -> me.id.equals(q.user_id)).findFirst().get();
		Map<String, String> answer = new HashMap<>();
		answer.put("detail", "我来回答");
		answer.put("replyto_question", String.valueOf(mine.id));
		// The answer is posted as user 2, so it is a reply to my question from someone else. The
		// empty QaState snapshot is not involved here; restoreServer removes the answer after the
		// test.
		ConnectServer.postData("http://qa-service.example/publish_a.html?token=" + signIn(QaState.byId("2")), answer, null);
		signIn(me);

		UIwdwtActivity tab = open();
		ListView mtw = list(tab, R.id.pulldown_listview_wdtw);
		assertEquals("my_q", lastCall("questions.html").get("type"));
		// Pages hold 10 rows and the adapter counts the footer as well. With 12 questions of mine
		// the count is 11, which gives 10; with 3 it is 4, which gives 3.
		assertEquals(Math.min(10, QaState.questions.stream().filter(q -> me.id.equals(q.user_id)).count()), mtw.getAdapter().getCount() - 1);
		View row = mtw.getChildAt(0);
		assertEquals(mine.detail, text(row, R.id.title));
		assertEquals("回答：" + mine.answers.size(), text(row, R.id.number));
		assertEquals(View.VISIBLE, row.findViewById(R.id.newReply).getVisibility());
		assertTrue(badged(tab.findViewById(R.id.mtw_radiobutton)));

		mtw.performItemClick(row, 0, 0);
		assertEquals(mine.id, openedId(tab));
		// The reset goes out on a background request, so QaState changes only after waitFor lets
		// it answer.
		waitFor(() -> me.reply == 0);
		// Opening from my questions resets count type "3"; opening from the at-me list resets type
		// "0".
		assertEquals("3", lastCall("resetcount.html").get("type"));
		assertFalse(badged(tab.findViewById(R.id.mtw_radiobutton)));
	}

	@Test
	public void myAnswersShowTheLikesMyAnswersGot() throws Exception {
		QaState.User me = QaState.byLogin("xiaoming@example.com");
		signIn(me);
		QaState.Question answered = QaState.questions.stream()
				.filter(q -> q.answers.stream().anyMatch(a -> me.id.equals(a.user_id))).findFirst().get();
		// The row shows the sum over all my answers to that question. For example, answers with 3
		// and 4 likes show "7".
		int likes = answered.answers.stream().filter(a -> me.id.equals(a.user_id)).mapToInt(a -> a.liked_count).sum();

		UIwdwtActivity tab = open();
		// Switching tabs starts the first load of my answers, with type my_a.
		tab.findViewById(R.id.mhd_radiobutton).performClick();
		ListView mhd = list(tab, R.id.pulldown_listview_wdhd);
		waitFor(() -> mhd.getAdapter().getCount() > 1 && mhd.getChildCount() > 0);
		assertEquals("my_a", lastCall("questions.html").get("type"));
		View row = mhd.getChildAt(0);
		assertEquals(answered.detail, text(row, R.id.title));
		assertEquals(String.valueOf(likes), text(row, R.id.nice));
		mhd.performItemClick(row, 0, 0);
		assertEquals(answered.id, openedId(tab));
	}

	@Test
	public void questionsSentToMeShowUnderAtMeAndOpeningOneResetsTheBadge() throws Exception {
		QaState.User me = QaState.byLogin("xiaoming@example.com");
		Map<String, String> ask = new HashMap<>();
		ask.put("detail", "小明，这道题你会吗？");
		ask.put("subject", "202,");
		ask.put("value", "0");
		ask.put("sendto_user", "@" + me.id);
		ConnectServer.postData("http://qa-service.example/publish_q.html?token=" + signIn(QaState.byId("2")), ask, null);
		// The test takes QaState.questions.get(0) as the question just posted, so it relies on new
		// questions being stored first.
		long asked = QaState.questions.get(0).id;
		signIn(me);

		UIwdwtActivity tab = open();
		assertTrue(badged(tab.findViewById(R.id.atm_radiobutton)));
		tab.findViewById(R.id.atm_radiobutton).performClick();
		ListView tdw = list(tab, R.id.pulldown_listview_tdw);
		waitFor(() -> tdw.getAdapter().getCount() > 1 && tdw.getChildCount() > 0);
		View row = tdw.getChildAt(0);
		// The title puts a fixed prefix before the question text. The sender line joins the
		// asker's name and school with a comma.
		assertEquals("求助：小明，这道题你会吗？", text(row, R.id.title));
		QaState.User asker = QaState.byId("2");
		assertEquals("来自：" + asker.name + "," + asker.school, text(row, R.id.msg_from));
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_flag).getVisibility());

		tdw.performItemClick(row, 0, 0);
		assertEquals(asked, openedId(tab));
		waitFor(() -> me.at == 0);
		assertEquals("0", lastCall("resetcount.html").get("type"));
		assertFalse(badged(tab.findViewById(R.id.atm_radiobutton)));
	}

	private static void touch(View target, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, x is 50 and metaState is 0. idleFor then advances
		// the paused main looper by 300 ms, so anything the pull view posts for that span runs.
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void pullingDownShowsANewQuestionAndMoreAsksTheNextPage() throws Exception {
		QaState.User me = QaState.byLogin("xiaoming@example.com");
		String token = signIn(me);
		UIwdwtActivity tab = open();
		Map<String, String> ask = new HashMap<>();
		ask.put("detail", "刚刚问的问题");
		ask.put("subject", "101,");
		ask.put("value", "0");
		// Posted after the list loaded, so only a refresh can show it.
		ConnectServer.postData("http://qa-service.example/publish_q.html?token=" + token, ask, null);

		View pull = tab.findViewById(R.id.pulldown_listview_wdtw);
		ListView mtw = list(tab, R.id.pulldown_listview_wdtw);
		// Dragging from y 10 to 400 and releasing is the pull that triggers a refresh.
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 400);
		touch(pull, MotionEvent.ACTION_UP, 400);
		waitFor(() -> mtw.getChildCount() > 0 && "刚刚问的问题".equals(text(mtw.getChildAt(0), R.id.title)));

		// The last adapter position is the footer. For that position HeaderViewListAdapter returns
		// the footer view itself, and clicking it asks for more.
		View footer = ((HeaderViewListAdapter) mtw.getAdapter()).getView(mtw.getAdapter().getCount() - 1, null, mtw);
		footer.performClick();
		// start_at 10 follows the 10 rows already shown.
		waitFor(() -> "10".equals(lastCall("questions.html").get("start_at")));
		assertEquals("my_q", lastCall("questions.html").get("type"));
	}

	@Test
	public void moreOnMyAnswersAfterAtMeAsksTheSecondPage() throws Exception {
		signIn(QaState.byLogin("xiaoming@example.com"));
		UIwdwtActivity tab = open();
		tab.findViewById(R.id.mhd_radiobutton).performClick();
		ListView mhd = list(tab, R.id.pulldown_listview_wdhd);
		waitFor(() -> mhd.getAdapter().getCount() > 1);
		tab.findViewById(R.id.atm_radiobutton).performClick();
		waitFor(() -> list(tab, R.id.pulldown_listview_tdw).getAdapter().getCount() > 1);
		// Returning here checks that "more" uses my answers' own page and type, not those of the
		// at-me list loaded in between.
		tab.findViewById(R.id.mhd_radiobutton).performClick();

		View footer = ((HeaderViewListAdapter) mhd.getAdapter()).getView(mhd.getAdapter().getCount() - 1, null, mhd);
		footer.performClick();
		waitFor(() -> "暂时没有更多信息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("my_a", lastCall("questions.html").get("type"));
		assertEquals("10", lastCall("questions.html").get("start_at"));
		// An empty next page shows the toast and removes the footer.
		assertEquals(0, mhd.getFooterViewsCount());
	}

	@Test
	public void withoutASessionTheTabSendsToSignIn() throws Exception {
		prefs().edit().clear().commit();
		UIwdwtActivity tab = Robolectric.setupActivity(UIwdwtActivity.class);
		assertEquals("没有获取到登录信息，请重新登陆!", ShadowToast.getTextOfLatestToast());
		assertEquals(UILoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		waitFor(tab::isFinishing);
	}

	@Test
	public void withoutNetworkTheTabOffersOnlyToQuit() {
		signIn(QaState.byLogin("xiaoming@example.com"));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the tab shows only the error dialog. The call count below proves
		// that no request was made.
		shadowOf(cm).setActiveNetworkInfo(null);
		int before = StubServer.calls.size();
		Robolectric.setupActivity(UIwdwtActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络错误", shadowOf(dialog).getTitle().toString());
		assertEquals("点我退出本应用", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(before, StubServer.calls.size());
		dialog.onBackPressed(); // the lists were never made: back must not leave the dialog
		assertTrue(dialog.isShowing());
	}

	/** Without counts (their request failed) a row still opens its question. */
	@Test
	public void rowOpensWithoutCounts() throws Exception {
		signIn(QaState.byLogin("xiaoming@example.com"));
		UIwdwtActivity tab = open();
		((MyApp) tab.getApplication()).result = null;
		ListView mtw = list(tab, R.id.pulldown_listview_wdtw);
		mtw.performItemClick(mtw.getChildAt(0), 0, 0);
		openedId(tab);
	}
}

/*
 * Tests the latest-questions tab against QaState and StubServer, paging by 10. signIn writes a
 * session into "user_info", and last scans StubServer.calls newest first. row idles the main
 * looper and maps a list position to its visible child. more clicks the footer, and touch
 * dispatches one motion event and idles. rows counts items without the "更多" footer; while that
 * footer exists, more pages can be asked for.
 */
package com.jalvilio.views.answerquestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.user.UserGradeDictionary;
import com.jalvilio.views.questiondetail.UIQuestionDetailActivity;
import com.jalvilio.views.search.FlowLayout;
import com.jalvilio.views.search.UISearchActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** The latest-questions tab: first page, paging to the end, pull-down refresh, search results. */
public class UIAnswerQuestinActivityTest extends ServerTest {

	/** The session UILoginActivity keeps after a real sign-in of login. */
	public static QaState.User signIn(String login) {
		// Every sign-in stores a new token along with the user's id, coins and exp.
		QaState.User u = QaState.byLogin(login);
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(u)).putString("user_id", u.id)
				.putInt("coins", u.coins).putInt("exp", u.exp).commit();
		return u;
	}

	/** The newest request to the path. */
	public static StubServer.Req last(String path) {
		// StubServer.calls is locked while scanning, since requests are appended to it as they
		// arrive.
		synchronized (StubServer.calls) {
			for (int i = StubServer.calls.size() - 1; i >= 0; i--)
				if (StubServer.calls.get(i).path.endsWith(path)) return StubServer.calls.get(i);
		}
		return null;
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int rows(ListView list) {
		// Without an adapter there are no rows yet; the footer is excluded so only questions
		// count.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
	}

	/** Lays the list out and answers its visible row i. */
	public static View row(ListView list, int i) {
		// Idling 50 ms runs pending layout and loads, so the children match the current data.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Children are numbered from the first visible position; with position 3 first visible, i
		// = 5 is child 2.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** Taps "更多" at the end of the list. */
	static void more(ListView list) {
		// While the footer exists it is the last adapter position.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
	}

	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time share t; x stays at 50, and idling 100 ms lets the view handle
		// the event.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static int questionCount(String keyword) {
		// QaState is locked because the stub server may change the questions concurrently.
		synchronized (QaState.class) {
			// A question counts when the keyword appears anywhere in its detail followed by its
			// subject.
			return (int) QaState.questions.stream().filter(q -> (q.detail + q.subject).contains(keyword)).count();
		}
	}

	private static UIAnswerQuestinActivity openLoaded() throws Exception {
		UIAnswerQuestinActivity tab = Robolectric.setupActivity(UIAnswerQuestinActivity.class);
		ListView list = ((PullDownView) tab.findViewById(R.id.listview)).getListView();
		waitFor(() -> rows(list) == 10);
		return tab;
	}

	@Test
	public void latestQuestionsPageToTheEndAndRefresh() throws Exception {
		signIn("xiaoming@example.com");
		UIAnswerQuestinActivity tab = openLoaded();
		PullDownView pull = tab.findViewById(R.id.listview);
		ListView list = pull.getListView();
		// Index 0 of QaState.questions is the newest question and fills the first row.
		QaState.Question newest = QaState.questions.get(0);
		QaState.User asker = QaState.byId(newest.user_id);
		View first = row(list, 0);
		assertEquals(newest.detail, text(first, R.id.textView1));
		assertEquals(asker.name, text(first, R.id.textView3));
		assertEquals(asker.school, text(first, R.id.textView2));
		// An empty grade shows 未知; otherwise UserGradeDictionary maps the grade string.
		assertEquals(asker.grade.isEmpty() ? "未知" : UserGradeDictionary.getGradeByNumStr(asker.grade), text(first, R.id.textView4));
		assertEquals(newest.subject, text(first, R.id.textView5));
		assertEquals(String.valueOf(newest.value), text(first, R.id.textView7));
		assertEquals(String.valueOf(newest.answers.size()), text(first, R.id.textView8));
		assertEquals(newest.created_at, text(first, R.id.textView6));
		// The play button shows only for a question with an audio URL.
		assertEquals(newest.audio_url.isEmpty() ? View.GONE : View.VISIBLE, first.findViewById(R.id.button1).getVisibility());

		// the next pages, up to a short one
		int total = QaState.questions.size();
		// The footer is removed once a page comes back short, which ends the loop.
		while (list.getFooterViewsCount() > 0) {
			int before = rows(list);
			more(list);
			// Either the page added rows or an empty page removed the footer.
			waitFor(() -> rows(list) > before || list.getFooterViewsCount() == 0);
			// start_at equals the rows already shown: 10, then 20, and so on.
			assertEquals(String.valueOf(before), last("questions.html").get("start_at"));
			assertEquals("10", last("questions.html").get("count"));
		}
		assertEquals(total, rows(list));
		assertEquals("暂时没有更多信息", ShadowToast.getTextOfLatestToast());

		// pull down at the top: page one again, and "更多" is back
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 400);
		touch(pull, MotionEvent.ACTION_UP, 400);
		waitFor(() -> rows(list) == 10);
		// The refresh asks with "start" at 0, not "start_at".
		assertEquals("0", last("questions.html").get("start"));
		assertEquals(1, list.getFooterViewsCount());

		// a row opens that question
		list.performItemClick(row(list, 1), 1, 1);
		Intent detail = shadowOf(tab).getNextStartedActivity();
		assertEquals(UIQuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(QaState.questions.get(1).id, detail.getLongExtra("ID", -1));
	}

	/** The search screen's keyword reaches the first page too, and "more" continues that search from its own second page. */
	@Test
	public void searchResultsShowOnlyMatchesAndPageOn() throws Exception {
		signIn("13800000002");
		UIAnswerQuestinActivity tab = openLoaded();
		ListView list = ((PullDownView) tab.findViewById(R.id.listview)).getListView();
		// Paging the latest list first shows that the search starts from its own first page, not
		// the latest list's offset.
		more(list); // the latest list paged once before searching
		waitFor(() -> rows(list) > 10);

		tab.findViewById(R.id.btn_home).performClick();
		Intent toSearch = shadowOf(tab).getNextStartedActivity();
		UISearchActivity search = Robolectric.buildActivity(UISearchActivity.class, toSearch).setup().get();
		FlowLayout subjects = search.findViewById(R.id.search_flowlayout);
		waitFor(() -> subjects.getChildCount() > 0);
		((EditText) search.findViewById(R.id.search_edittext_searchtext)).setText("？");
		search.findViewById(R.id.search_button_search).performClick();
		// receiveResult passes the search screen's result to the tab as an activity result.
		shadowOf(tab).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		int matches = questionCount("？");
		// More than 10 matches guarantee a second page exists.
		assertTrue(matches > 10);
		waitFor(() -> rows(list) == 10);
		assertEquals("？", last("search.html").get("keyword"));
		for (int i = 0; i < 3; i++) assertTrue(text(row(list, i), R.id.textView1).contains("？"));
		more(list);
		// The second page brings the list to 20 rows, or to all matches if there are fewer.
		waitFor(() -> rows(list) == Math.min(matches, 20));
		assertEquals("？", last("search.html").get("keyword"));
		// The search continues at 10, its own count, not at the 20 rows the latest list held
		// earlier.
		assertEquals("10", last("search.html").get("start_at"));
	}

	/** Subject and keyword both filter; no match says so. */
	@Test
	public void searchBySubjectAndKeywordFilters() throws Exception {
		signIn("xiaoming@example.com");
		UIAnswerQuestinActivity tab = openLoaded();
		ListView list = ((PullDownView) tab.findViewById(R.id.listview)).getListView();
		tab.findViewById(R.id.btn_home).performClick();
		Intent toSearch = shadowOf(tab).getNextStartedActivity();
		// 数学 (subject 2) without a keyword: only its items' questions, one short page
		shadowOf(tab).receiveResult(toSearch, Activity.RESULT_OK,
				new Intent().putExtra("flag", 1).putExtra("keyword", "").putExtra("subject", "2"));
		waitFor(() -> "2".equals(last("search.html").get("subject")) && rows(list) > 0 && rows(list) < 10);
		// Called only to lay the list out before reading its children.
		row(list, 0);
		for (int i = 0; i < list.getChildCount() - 1; i++) assertTrue(text(list.getChildAt(i), R.id.textView5).startsWith("数学"));
		assertEquals(0, list.getFooterViewsCount());

		// 函数 within 物理 (subject 4): nothing, and the earlier rows are gone
		tab.findViewById(R.id.btn_home).performClick();
		shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("flag", 1).putExtra("keyword", "函数").putExtra("subject", "4"));
		waitFor(() -> "没有找到相关信息".equals(ShadowToast.getTextOfLatestToast()));
		// The empty result also clears the rows of the earlier search.
		assertEquals(0, rows(list));
	}

	/** A pull-down refresh that gets no list (the session ended) keeps the rows shown. */
	@Test
	public void failedRefreshKeepsTheRows() throws Exception {
		QaState.User me = signIn("xiaoming@example.com");
		UIAnswerQuestinActivity tab = openLoaded();
		PullDownView pull = tab.findViewById(R.id.listview);
		// With the token gone from QaState.tokens the refresh gets no list.
		QaState.tokens.remove(QaState.newToken(me));
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 400);
		touch(pull, MotionEvent.ACTION_UP, 400);
		waitFor(() -> (int) ReflectionHelpers.getField(pull, "state") == 0); // refresh done
		// The ten rows of the first page survive the failed refresh.
		assertEquals(10, rows(pull.getListView()));
	}
}

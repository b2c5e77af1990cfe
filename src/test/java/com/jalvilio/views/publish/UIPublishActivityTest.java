/*
 * Tests UIPublishActivity: the checks made before any request, the publish_q.html request with its
 * subject ids, and the three-coin cost and one-point gains kept both in preferences and on the
 * server. It also covers the Select_xk subject picker and recovery from an answer that is not
 * JSON. Its static helpers are shared with PublishAttachmentsTest; fill must come before publish,
 * as the screen refuses to send without a subject. The shared server is snapshotted before each
 * test and restored after.
 */
package com.jalvilio.views.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilio.MainActivity;
import com.jalvilio.R;
import com.jalvilio.views.search.Select_xk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** Asking a question: its checks, the upload to publish_q.html, the coins it costs, the subject picker. */
public class UIPublishActivityTest extends ServerTest {

	private QaSnapshot server;

	@Before
	public void keepServer() {
		server = new QaSnapshot();
	}

	@After
	public void restoreServer() {
		server.restore();
	}

	/** The session UILoginActivity keeps after a real sign-in of login. */
	static QaState.User signIn(String login) {
		// Writes the same preferences as MoreTest.signIn but returns the user, so tests can
		// compare its counters.
		QaState.User u = QaState.byLogin(login);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		prefs.edit().putString("token", QaState.newToken(u)).putString("user_id", u.id)
				.putInt("coins", u.coins).putInt("exp", u.exp).commit();
		return u;
	}

	static int publishCalls() {
		synchronized (StubServer.calls) {
			// Counted under the list's lock, as all readers of StubServer.calls do.
			return (int) StubServer.calls.stream().filter(r -> r.path.endsWith("publish_q.html")).count();
		}
	}

	static StubServer.Req lastPublish() {
		synchronized (StubServer.calls) {
			// Scans from the end, so it gives the latest publish request, or null if there was
			// none.
			for (int i = StubServer.calls.size() - 1; i >= 0; i--)
				if (StubServer.calls.get(i).path.endsWith("publish_q.html")) return StubServer.calls.get(i);
		}
		return null;
	}

	/** Types the text and hands the screen a subject choice as Select_xk returns it. */
	static void fill(UIPublishActivity publish, String text) {
		((EditText) publish.findViewById(R.id.tw_edittext_question)).setText(text);
		publish.findViewById(R.id.tw_imgbutton_select).performClick();
		Intent toPicker = shadowOf(publish).getNextStartedActivity();
		// Handed back under result code 300 with names ending in ';' and ids ending in ','; the
		// screen shows str and sends ids as subject.
		shadowOf(publish).receiveResult(toPicker, 300, new Intent().putExtra("str", "函数;").putExtra("ids", "201,"));
	}

	/** Publishes and waits for the main screen and the coin update; answers what it started. */
	static Intent publish(UIPublishActivity publish) throws Exception {
		publish.findViewById(R.id.tw_imgbutton_publish).performClick();
		// The next activity starts only once the request has succeeded.
		waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
		// String.valueOf turns a missing toast into "null", so startsWith cannot throw while
		// waiting.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("学币"));
		// Takes the intent off the queue and returns it to the caller.
		return shadowOf(publish).getNextStartedActivity();
	}

	@Test
	public void publishingAQuestionCostsThreeCoinsAndLeadsToTheMainScreen() throws Exception {
		QaState.User u = signIn("13800000002");
		int coins = u.coins, exp = u.exp;
		UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
		fill(publish, "函数 y=x² 的最小值是多少？");
		assertEquals("函数;", ((TextView) publish.findViewById(R.id.tw_textview_select)).getText().toString());

		Intent next = publish(publish);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(publish.isFinishing());
		assertEquals("学币-3\n能力值+1\n经验值+1", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = publish.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals(coins - 3, prefs.getInt("coins", -1));
		assertEquals(exp + 1, prefs.getInt("exp", -1));
		assertEquals(coins - 3, u.coins);
		// Coins drop by 3 and exp rises by 1 on both sides, e.g. 10 coins and 4 exp become 7 and
		// 5.
		assertEquals(exp + 1, u.exp);

		StubServer.Req req = lastPublish();
		assertEquals("201,", req.get("subject"));
		assertEquals("0", req.get("value"));
		QaState.Question q = QaState.questions.get(0);
		assertEquals("函数 y=x² 的最小值是多少？", q.detail);
		assertEquals(u.id, q.user_id);
		// The server turns id 201 into the label "数学·函数".
		assertEquals("数学·函数", q.subject);
	}

	@Test
	public void publishNeedsASubjectTextAndThreeCoins() {
		signIn("xiaoming@example.com");
		int before = publishCalls();
		UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
		// With no subject the screen refuses before it looks at the text.
		publish.findViewById(R.id.tw_imgbutton_publish).performClick();
		assertEquals("请选择学科", ShadowToast.getTextOfLatestToast());

		// Text made only of spaces counts as empty.
		fill(publish, "   ");
		publish.findViewById(R.id.tw_imgbutton_publish).performClick();
		assertEquals("请填写内容！", ShadowToast.getTextOfLatestToast());

		((EditText) publish.findViewById(R.id.tw_edittext_question)).setText("这道题怎么做？");
		// Only the stored count is lowered, to 2, below the 3 a question costs; the check reads
		// preferences, not the server.
		publish.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putInt("coins", 2).commit();
		publish.findViewById(R.id.tw_imgbutton_publish).performClick();
		assertEquals("您的学币数量不足3，无法发布问题", ShadowToast.getTextOfLatestToast());
		// None of the three refusals sent a request.
		assertEquals(before, publishCalls());
	}

	@Test
	public void pickedSubjectItemsShowOnThePublishScreen() throws Exception {
		signIn("xiaoming@example.com");
		UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
		publish.findViewById(R.id.tw_imgbutton_select).performClick();
		Intent toPicker = shadowOf(publish).getNextStartedActivity();
		Select_xk picker = Robolectric.buildActivity(Select_xk.class, toPicker).setup().get();
		ListView list = picker.findViewById(R.id.listview);
		// Four rows once the subject list has loaded; row 1 is the subject 数学.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
		assertEquals("数学", ((TextView) list.getChildAt(1)).getText().toString());

		// Choosing a subject lists its three items and puts the subject's name on the back button.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("数学", ((TextView) picker.findViewById(R.id.button_back)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Rows 0 and 2 are picked, so ids come back in picking order, each followed by a comma.
		list.performItemClick(list.getChildAt(2), 2, 2);
		picker.findViewById(R.id.button_finish).performClick();
		assertTrue(picker.isFinishing());

		assertEquals("201,203,", shadowOf(picker).getResultIntent().getStringExtra("ids"));
		shadowOf(publish).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("函数;概率;", ((TextView) publish.findViewById(R.id.tw_textview_select)).getText().toString());
	}

	/** An answer that is no JSON: the wait closes, the button works again and the failure shows. */
	@Test
	public void failedPublishSaysSoAndCanBeTriedAgain() throws Exception {
		signIn("13800000002");
		// The replacement answers plain text; the old handler is kept to put back.
		StubServer.Route real = StubServer.route("publish_q.html", req -> StubServer.text("服务器忙"));
		try {
			UIPublishActivity publish = Robolectric.setupActivity(UIPublishActivity.class);
			fill(publish, "函数 y=x² 的最小值是多少？");
			publish.findViewById(R.id.tw_imgbutton_publish).performClick();
			waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
			// The waiting dialog has closed.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(publish.findViewById(R.id.tw_imgbutton_publish).isClickable());
		} finally {
			// Restored even on failure, so later tests publish normally.
			StubServer.route("publish_q.html", real);
		}
	}
}

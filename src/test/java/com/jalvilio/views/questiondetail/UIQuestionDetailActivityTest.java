/*
 * Tests the question detail page: it loads a question and its answers from the stub server into
 * one list (row 0 is the question, and answer i is row i+1), opens the full picture screen, sends
 * users without a session to sign-in, and handles liking. open() is shared with the answer popup
 * tests and waits until every row has loaded. Because likes and liked counts on question 4 live in
 * the shared stub server, they are saved before each test and put back afterwards alongside a
 * QaSnapshot.
 */
package com.jalvilio.views.questiondetail;

import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.row;
import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.signIn;
import static com.jalvilio.views.answerquestion.UIAnswerQuestinActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvilio.R;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.publish.QaSnapshot;
import com.jalvilio.views.scanpicture.UIScanPictureActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import testing.ServerTest;

/** A question's page: the question and its answers, the full picture, sign-in gate, liking an answer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIQuestionDetailActivityTest extends ServerTest {

	private QaSnapshot server;
	/**
	 * Copy of the server's like set taken before each test; afterwards, any likes not in it are
	 * dropped.
	 */
	private Set<String> likes;
	/**
	 * Liked counts of question 4's answers, in answer order, so they can be restored by index.
	 */
	private List<Integer> liked;

	/** All test classes share one server: its answers, likes and users' coins and exp are put back after each test. */
	@Before
	public void keepServer() {
		server = new QaSnapshot();
		likes = new HashSet<>(QaState.likes);
		liked = QaState.question(4).answers.stream().map(a -> a.liked_count).collect(Collectors.toList());
	}

	@After
	public void putServerBack() {
		server.restore();
		QaState.likes.retainAll(likes);
		// Counts are restored by position, which relies on the tests never adding or removing
		// answers on question 4.
		for (int i = 0; i < liked.size(); i++) QaState.question(4).answers.get(i).liked_count = liked.get(i);
	}

	/** The page of question id, loaded with its rows. */
	public static UIQuestionDetailActivity open(long id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIQuestionDetailActivity.class).putExtra("ID", id);
		UIQuestionDetailActivity detail = Robolectric.buildActivity(UIQuestionDetailActivity.class, intent).setup().get();
		ListView list = detail.findViewById(R.id.tmxq_listview);
		// One row for the question plus one per stored answer: question 2 with no answers needs 1
		// row, and question 10 with one answer needs 2.
		int rows = 1 + QaState.question(id).answers.size();
		// Waiting for the progress bar to hide as well ensures the load finished, not just that an
		// adapter with the right count was set.
		waitFor(() -> list.getCount() == rows && detail.findViewById(R.id.tmxq_progressbar).getVisibility() == View.GONE);
		return detail;
	}

	@Test
	public void showsTheQuestionThenOneRowPerAnswerAndOpensThePicture() throws Exception {
		// A session is needed, because without a token the page goes to sign-in instead of
		// loading.
		signIn("13800000002");
		UIQuestionDetailActivity detail = open(10);
		QaState.Question q = QaState.question(10);
		ListView list = detail.findViewById(R.id.tmxq_listview);
		View question = row(list, 0);
		assertEquals("小明", text(question, R.id.tmxq_item_name));
		assertEquals("第一中学", text(question, R.id.tmxq_item_school));
		assertEquals("高一", text(question, R.id.tmxq_item_nianji));
		assertEquals("看图：这个电路的电压是多少？", text(question, R.id.tmxq_item_content));
		assertEquals("物理·电学", text(question, R.id.tmxq_item_subject));
		assertEquals("2014-05-10 13:20", text(question, R.id.tmxq_item_time));
		assertEquals("10积分", text(question, R.id.tmxq_item_xuebi));
		assertEquals(View.VISIBLE, question.findViewById(R.id.tmxq_item_picture_1).getVisibility());
		assertEquals(View.VISIBLE, question.findViewById(R.id.tmxq_item_button_playvoice).getVisibility());
		// The question row hides the like button; only answer rows show it.
		assertEquals(View.GONE, question.findViewById(R.id.tmxq_item_imgbutton_haoping).getVisibility());
		View answer = row(list, 1);
		assertEquals("小红", text(answer, R.id.tmxq_item_name));
		assertEquals("要先看电阻的大小。", text(answer, R.id.tmxq_item_content));
		assertEquals("2014-05-10 14:00", text(answer, R.id.tmxq_item_huida));
		// The like count is compared with the server's value rather than a fixed number, because
		// another test changes likes.
		assertEquals(String.valueOf(q.answers.get(0).liked_count), text(answer, R.id.tmxq_item_haoping));
		assertEquals(View.VISIBLE, answer.findViewById(R.id.tmxq_item_imgbutton_haoping).getVisibility());
		assertEquals(View.VISIBLE, answer.findViewById(R.id.tmxq_item_button_playvoice).getVisibility());

		question.findViewById(R.id.tmxq_item_picture_1).performClick();
		Intent scan = shadowOf(detail).getNextStartedActivity();
		assertEquals(UIScanPictureActivity.class.getName(), scan.getComponent().getClassName());
		// The picture tap passes the first image URL and the question's audio URL, which are the
		// extras UIScanPictureActivity reads.
		assertEquals(q.img_url.get(0), scan.getStringExtra("pictureUrl"));
		assertEquals(q.audio_url, scan.getStringExtra("audioUrl"));

		detail.findViewById(R.id.tmxq_button_back).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void withoutASessionItAsksToSignIn() {
		// Clearing user_info removes the token, so the page cannot load and instead shows the
		// sign-in toast and starts the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear().commit();
		UIQuestionDetailActivity detail = Robolectric.buildActivity(UIQuestionDetailActivity.class,
				new Intent().putExtra("ID", 4L)).setup().get();
		assertEquals("获取登陆信息失败，请您重新登陆！", ShadowToast.getTextOfLatestToast());
		assertEquals(UILoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	/** The server keeps each like per user and answer: a second like and one's own answer are refused. */
	@Test
	public void likeAnAnswerOnceNotTwiceNorOnesOwn() throws Exception {
		QaState.User me = signIn("13800000002");
		int exp = me.exp;
		UIQuestionDetailActivity detail = open(4);
		ListView list = detail.findViewById(R.id.tmxq_listview);
		// Answer index 1 is shown in list row 2, because row 0 holds the question.
		QaState.Answer others = QaState.question(4).answers.get(1); // by newbie
		int likes = others.liked_count;

		row(list, 2).findViewById(R.id.tmxq_item_imgbutton_haoping).performClick();
		// Waits for the exp toast and for the row's count to read the old count plus one, proving
		// both the server reply and the refresh arrived.
		waitFor(() -> ShadowToast.showedToast("经验值+1") && String.valueOf(likes + 1).equals(text(row(list, 2), R.id.tmxq_item_haoping)));
		assertTrue(ShadowToast.showedToast(" 赞成功 "));
		assertEquals(likes + 1, others.liked_count);
		assertEquals(exp + 1, me.exp);
		// The new exp is also written to user_info preferences.
		assertEquals(exp + 1, detail.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("exp", 0));

		row(list, 2).findViewById(R.id.tmxq_item_imgbutton_haoping).performClick();
		waitFor(() -> "已赞过".equals(ShadowToast.getTextOfLatestToast()));
		// Row 1 is answer 0, which belongs to the signed-in user, so the server refuses the like.
		row(list, 1).findViewById(R.id.tmxq_item_imgbutton_haoping).performClick(); // my own answer
		waitFor(() -> "自己不能赞自己哦！！！".equals(ShadowToast.getTextOfLatestToast()));
		// After the two refused likes, the count and exp still show only the first like.
		assertEquals(likes + 1, others.liked_count);
		assertEquals(exp + 1, me.exp);
	}

	/** A row view reused for a voice-only answer keeps the voice sign, not the picture loaded for its last item. */
	@Test
	public void reusedRowKeepsItsOwnPicture() throws Exception {
		signIn("13800000002");
		ListView list = open(10).findViewById(R.id.tmxq_listview);
		// Binding row 0 into a fresh view starts the question's picture loading in the background.
		View row = list.getAdapter().getView(0, null, list); // the question, its picture loading
		// Rebinding the same view to the voice-only answer must win over the picture load still in
		// flight.
		list.getAdapter().getView(1, row, list); // now the answer with only a voice
		ImageView pic = row.findViewById(R.id.tmxq_item_picture_1);
		Drawable voice = pic.getDrawable();
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		// After a second of real time the image is still the voice sign set at rebinding, so the
		// late picture did not land on the reused view.
		assertSame(voice, pic.getDrawable());
	}
}

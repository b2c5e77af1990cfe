/*
 * Tests the courses screen, with its recommended and bought tabs, against the stub server.
 * signedIn seeds user_info as a sign-in would, courses opens the screen and waits for the first
 * page, text and calls read labels and recorded requests, and pull fakes a refresh gesture.
 * SourceDetailTest and LxgkAdapterTest reuse these helpers. The tests cover paging, refresh, the
 * bought tab, subject filtering, failed lists, exiting with a double back, a missing sign-in and a
 * missing network.
 */
package com.jalvilio.views.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.views.answerquestion.PullDownView;
import com.jalvilio.views.login.UILoginActivity;

import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** album pictures are decoded from files: native graphics */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIsourceActivityTest extends ServerTest {

	/** user_info as UILoginActivity keeps it after a real sign-in */
	static void signedIn(String login) {
		QaState.User u = QaState.byLogin(login);
		// Token, user id, coins and exp all come from the same stub user, so the server and the
		// prefs agree on balances before a download charges them.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(u)).putString("user_id", u.id)
				.putInt("coins", u.coins).putInt("exp", u.exp).commit();
	}

	static UIsourceActivity courses(String login) throws Exception {
		signedIn(login);
		UIsourceActivity a = Robolectric.setupActivity(UIsourceActivity.class);
		ListView tj = ((PullDownView) a.findViewById(R.id.pulldown_listview_recomm)).getListView();
		// Waits until the recommended list holds more than one item, that is, until the first page
		// has been loaded.
		waitFor(() -> tj.getAdapter().getCount() > 1);
		return a;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static List<StubServer.Req> calls(String path) {
		// The stub server records requests from its own threads, so the list is filtered while
		// holding its lock, and a separate list is returned.
		synchronized (StubServer.calls) {
			return StubServer.calls.stream().filter(c -> c.path.endsWith(path)).collect(Collectors.toList());
		}
	}

	/** a pull from the top of the list, far enough to refresh */
	private static void pull(PullDownView v) {
		// The gesture goes down at y = 10, moves in ten steps of 40 px to y = 410, and lifts there
		// 120 ms later: a 400 px pull.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + i * 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 410, 0));
	}

	@Test
	public void albumsPageByPageThenRefreshAndTheBoughtTab() throws Exception {
		UIsourceActivity a = courses("xiaoming@example.com");
		PullDownView tjView = a.findViewById(R.id.pulldown_listview_recomm);
		ListView tj = tjView.getListView();
		assertEquals(10, tj.getAdapter().getCount() - 1); // and the "更多" footer
		View first = tj.getAdapter().getView(0, null, tj);
		assertEquals("函数入门", text(first, R.id.album_name));
		assertEquals("教师：王老师", text(first, R.id.album_author));
		assertEquals("价格：9.9元", text(first, R.id.album_price));
		assertEquals("12 人购买", text(first, R.id.album_buyers));
		assertEquals(4.5f, ((RatingBar) first.findViewById(R.id.album_stars)).getRating(), 0.01);
		StubServer.Req load = calls("videos.html").get(calls("videos.html").size() - 1);
		assertEquals("all", load.get("type"));

		// "更多": the next page, 2 albums, and no further page
		tj.getAdapter().getView(10, null, tj).performClick();
		waitFor(() -> "暂时没有更多信息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, tj.getAdapter().getCount());
		assertEquals("10", calls("videos.html").get(calls("videos.html").size() - 1).get("start_at"));
		assertEquals("立体几何", ((Album) tj.getAdapter().getItem(11)).getName());

		// pulling the list down reloads the first page, and its 10 albums keep "更多"
		int before = calls("videos.html").size();
		pull(tjView);
		// Waiting on both the request count and a count of 11 makes sure the reload replaced the
		// 12 items rather than adding to them.
		waitFor(() -> calls("videos.html").size() > before && tj.getAdapter().getCount() == 11);
		// get(before) is the first request made after the pull.
		assertEquals("0", calls("videos.html").get(before).get("start_at"));
		assertEquals(1, tj.getFooterViewsCount());

		a.findViewById(R.id.ygm_radiobutton).performClick();
		ListView ygm = ((PullDownView) a.findViewById(R.id.pulldown_listview_buy)).getListView();
		waitFor(() -> ygm.getAdapter().getCount() == 2);
		// The bought tab asks with type "bought", and the stub user has two bought albums.
		assertEquals("bought", calls("videos.html").get(calls("videos.html").size() - 1).get("type"));
		assertEquals("函数入门", ((Album) ygm.getAdapter().getItem(0)).getName());
		assertEquals("古诗词鉴赏", ((Album) ygm.getAdapter().getItem(1)).getName());
	}

	@Test
	public void noneBoughtSaysSo() throws Exception {
		// This login's stub user owns no albums, so the bought tab stays empty and shows its
		// toast.
		UIsourceActivity a = courses("13800000002");
		a.findViewById(R.id.ygm_radiobutton).performClick();
		waitFor(() -> "暂无信息".equals(ShadowToast.getTextOfLatestToast()));
		ListView ygm = ((PullDownView) a.findViewById(R.id.pulldown_listview_buy)).getListView();
		assertEquals(0, ygm.getAdapter().getCount());
	}

	@Test
	public void subjectChosenFiltersTheTab() throws Exception {
		UIsourceActivity a = courses("xiaoming@example.com");
		a.findViewById(R.id.button_category).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals("tuijian", pick.getStringExtra("type"));

		Select_category s = Robolectric.buildActivity(Select_category.class, pick).setup().get();
		ListView list = s.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// The first click replaces the list with the subject's entries and labels button_back with
		// the subject. The second click picks an entry and finishes with result code 1.
		shadowOf(list).performItemClick(1); // 数学
		assertEquals("数学", ((TextView) s.findViewById(R.id.button_back)).getText().toString());
		assertEquals("函数", text(list.getAdapter().getView(0, null, list), R.id.zsd_name));
		shadowOf(list).performItemClick(0); // 函数
		assertTrue(s.isFinishing());
		assertEquals(1, shadowOf(s).getResultCode());

		// The result is handed back explicitly. The reload asks for type recommend with subject
		// 201 and gets three albums with no footer, so getItem(2) is an album.
		shadowOf(a).receiveResult(pick, 1, shadowOf(s).getResultIntent());
		ListView tj = ((PullDownView) a.findViewById(R.id.pulldown_listview_recomm)).getListView();
		waitFor(() -> tj.getAdapter().getCount() == 3);
		StubServer.Req req = calls("videos.html").get(calls("videos.html").size() - 1);
		assertEquals("recommend", req.get("type"));
		assertEquals("201", req.get("subject"));
		assertEquals("函数入门", ((Album) tj.getAdapter().getItem(0)).getName());
		assertEquals("函数与方程", ((Album) tj.getAdapter().getItem(2)).getName());
	}

	@Test
	public void aFailedListSaysSoAndTheOtherListsStillLoad() throws Exception {
		// a token the server does not know: videos.html answers an error without albums
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", "expired").putString("user_id", "1").commit();
		UIsourceActivity a = Robolectric.setupActivity(UIsourceActivity.class);
		// The expired token makes videos.html answer with an error, so the recommended list toasts
		// "无此分类视频". The bought tab still makes its own request, which ends in "暂无信息".
		waitFor(() -> "无此分类视频".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.ygm_radiobutton).performClick();
		waitFor(() -> "暂无信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void backTwiceExits() throws Exception {
		UIsourceActivity a = courses("xiaoming@example.com");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// The second back calls System.exit. A SecurityManager that allows every permission but
		// throws on exit turns the call into a catchable exception carrying the status. The
		// finally block puts the previous manager back for later tests.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the second back should exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void withoutTokenSignInComes() {
		// Clearing user_info removes the token, so the screen shows a toast and starts
		// UILoginActivity instead of loading lists.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear().commit();
		UIsourceActivity a = Robolectric.setupActivity(UIsourceActivity.class);
		assertEquals("没有获取到登录信息，请重新登陆!", ShadowToast.getTextOfLatestToast());
		assertEquals(UILoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Without network the quit dialog stays up on back: the lists behind it were never made. */
	@Test
	public void withoutNetworkBackKeepsTheQuitDialog() {
		signedIn("xiaoming@example.com");
		// A null active network makes setup show a dialog instead of loading; onBackPressed must
		// leave that dialog showing.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.setupActivity(UIsourceActivity.class);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}
}

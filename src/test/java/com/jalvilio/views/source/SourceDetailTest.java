/*
 * Exercises the course detail screen opened from the recommended list. detail opens an album and
 * waits for its asynchronously loaded videos, row picks a laid-out video row, saved gives the
 * download path, and downloadOnMobileData walks the mobile-data confirmation. The tests cover the
 * album header, hidden controls for albums not bought, online play, the coin charge and stored
 * byte layout of a download, the SD card, coin and wifi checks, a failed video list, row reuse in
 * KcDetailAdapter, and wifi turning on under the dialog. LxgkAdapterTest reuses these
 * package-visible helpers.
 */
package com.jalvilio.views.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.jalvilio.views.source.UIsourceActivityTest.calls;
import static com.jalvilio.views.source.UIsourceActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.VideoView;

import com.jalvilio.R;
import com.jalvilio.views.answerquestion.PullDownView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.QaState;
import stub.StubServer;
import testing.ServerTest;

/** Course detail: its videos, online play, and downloading a video into the offline list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SourceDetailTest extends ServerTest {

	/** the courses tab, then the detail of its n-th album with its videos loaded */
	static SourceDetail detail(UIsourceActivity courses, int n) throws Exception {
		// Clicking item n records the started intent, and the detail activity is built from that
		// intent, so it gets the same extras the app passes.
		ListView tj = ((PullDownView) courses.findViewById(R.id.pulldown_listview_recomm)).getListView();
		shadowOf(tj).performItemClick(n);
		SourceDetail d = Robolectric.buildActivity(SourceDetail.class, shadowOf(courses).getNextStartedActivity()).setup().get();
		ListView videos = d.findViewById(R.id.video_list);
		// The video adapter is set only after the server answers, so the helper waits rather than
		// reading a null adapter; populateItems then creates the child rows that row() reads.
		waitFor(() -> videos.getAdapter() != null);
		shadowOf(videos).populateItems();
		return d;
	}

	static View row(SourceDetail d, int i) {
		return ((ListView) d.findViewById(R.id.video_list)).getChildAt(i);
	}

	/** where the app keeps a downloaded video */
	static File saved(String name) {
		// Must match the app's folder under external storage: the offline tests plant partial
		// files here and read finished ones back.
		return new File(Environment.getExternalStorageDirectory(), "jalvilio/DownLoad/" + name);
	}

	/** "下载" on a row, on mobile data, answering "取消" (download anyway) */
	static void downloadOnMobileData(SourceDetail d, int i) {
		row(d, i).findViewById(R.id.load).performClick();
		// Off wifi, tapping 下载 raises this dialog first. The negative button goes on with the
		// download, and idling the looper runs what its handler posts.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否切换到wifi状态下下载", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailShowsTheAlbumAndItsVideos_buyLinkOpensTheBrowser() throws Exception {
		SourceDetail d = detail(UIsourceActivityTest.courses("xiaoming@example.com"), 0);
		View page = d.getWindow().getDecorView();
		assertEquals("函数入门", text(page, R.id.kc_name));
		assertEquals("教师：王老师", text(page, R.id.teacher));
		assertEquals("价格：9.9元", text(page, R.id.price));
		assertEquals("12 人购买", text(page, R.id.buynum));
		assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.indicator_ratingbar)).getRating(), 0.01);
		assertTrue(text(page, R.id.decrib).contains("从一次函数讲起。"));
		assertEquals(View.GONE, d.findViewById(R.id.source_detail_pb).getVisibility());
		// The last courses.html request carries the album id "1", which shows the detail was
		// loaded for the clicked album.
		assertEquals("1", calls("courses.html").get(calls("courses.html").size() - 1).get("id"));
		assertEquals(3, ((ListView) d.findViewById(R.id.video_list)).getAdapter().getCount());
		assertEquals("函数的概念", text(row(d, 0), R.id.v_name));
		assertEquals(View.VISIBLE, row(d, 0).findViewById(R.id.play).getVisibility());

		d.findViewById(R.id.gm_link).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.edu-portal.example", web.getDataString());
	}

	@Test
	public void anAlbumNotBoughtHidesPlayAndDownload() throws Exception {
		SourceDetail d = detail(UIsourceActivityTest.courses("xiaoming@example.com"), 1); // 函数图像
		assertEquals("描点法", text(row(d, 0), R.id.v_name));
		assertEquals(View.GONE, row(d, 0).findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, row(d, 0).findViewById(R.id.load).getVisibility());
	}

	@Test
	public void playOnlineStreamsTheVideosUrl() throws Exception {
		SourceDetail d = detail(UIsourceActivityTest.courses("xiaoming@example.com"), 0);
		row(d, 1).findViewById(R.id.play).performClick();
		Intent play = shadowOf(d).getNextStartedActivity();
		// Online play passes mark "net" with the server URL, and the player sets that URL on its
		// VideoView unchanged.
		assertEquals("net", play.getStringExtra("mark"));
		assertEquals(StubServer.MEDIA_HOST + "qa-album1-2.mp4", play.getStringExtra("video_url"));

		VideoPlayActivity p = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
		VideoView vv = p.findViewById(R.id.videoplay_videoView);
		assertEquals(StubServer.MEDIA_HOST + "qa-album1-2.mp4", shadowOf(vv).getVideoPath());
		// Robolectric never prepares media, so the test fires the prepared listener itself;
		// playback then starts and the loading view becomes INVISIBLE.
		shadowOf(vv).getOnPreparedListener().onPrepared(null);
		assertTrue(vv.isPlaying());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.play_loading).getVisibility());
	}

	@Test
	public void downloadOnMobileDataAfterCancelCostsFiveCoinsAndSavesTheVideo() throws Exception {
		QaState.User me = QaState.byLogin("xiaoming@example.com");
		SourceDetail d = detail(UIsourceActivityTest.courses("xiaoming@example.com"), 0);
		Context app = RuntimeEnvironment.getApplication();
		// The baselines are the server-side user's coins and exp, plus the coins kept in the
		// user_info prefs, so the charge can be checked in both places.
		int coins = me.coins, exp = me.exp, stored = app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("coins", -1);

		downloadOnMobileData(d, 0);
		assertTrue(ShadowToast.showedToast("成功添加到下载队列"));
		// Charging and downloading finish off the main thread, so both toasts are awaited; their
		// order is not checked.
		waitFor(() -> ShadowToast.showedToast("积分-5\n经验值+1") && ShadowToast.showedToast("下载成功"));
		assertEquals(coins - 5, me.coins);
		assertEquals(exp + 1, me.exp);
		assertEquals(stored - 5, app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("coins", -1));
		// The last updatecoin.html request must carry the deltas: -5 coins and 1 exp.
		StubServer.Req coin = calls("updatecoin.html").get(calls("updatecoin.html").size() - 1);
		assertEquals("-5", coin.get("coin"));
		assertEquals("1", coin.get("exp"));
		// kept with its first 8 KiB XOR 0x40, as the player expects
		byte[] plain = StubServer.media.get("qa-album1-1.mp4"), kept = Files.readAllBytes(saved("qa-album1-1.mp4").toPath());
		// Index 0 lies in the XORed first 8192 bytes and index 9000 lies past them, so one byte of
		// each region is checked along with the length.
		assertEquals(plain.length, kept.length);
		assertEquals(plain[0] ^ 0x40, kept[0]);
		assertEquals(plain[9000], kept[9000]);

		// A second download of the same video is refused with a toast and costs no coins.
		downloadOnMobileData(d, 0);
		assertEquals("您已经下载或正在下载中", ShadowToast.getTextOfLatestToast());
		assertEquals(coins - 5, me.coins);
	}

	@Test
	public void downloadNeedsACardAndFiveCoins_onWifiItStartsWithoutAsking() throws Exception {
		SourceDetail d = detail(UIsourceActivityTest.courses("xiaoming@example.com"), 0);
		// The checks come in order: storage, then coins, then network. Each step restores its
		// condition before the next is probed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		row(d, 2).findViewById(R.id.load).performClick();
		assertEquals("未检测到SD卡", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// 4 coins is one short of the 5 a download costs; with exactly 5 the download goes ahead
		// and leaves 0.
		d.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putInt("coins", 4).commit();
		row(d, 2).findViewById(R.id.load).performClick();
		assertEquals("您的积分数量不够5，无法下载视频", ShadowToast.getTextOfLatestToast());

		d.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putInt("coins", 5).commit();
		ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Mobile is set disconnected and wifi active, so the app skips the confirmation, which the
		// unchanged dialog count proves.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		row(d, 2).findViewById(R.id.load).performClick();
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
		assertEquals("成功添加到下载队列", ShadowToast.getTextOfLatestToast());
		// 12 * 1024 is the test video's size, so the length check means the whole file was
		// written.
		waitFor(() -> saved("qa-album1-3.mp4").length() == 12 * 1024 && ShadowToast.showedToast("下载成功"));
		assertEquals(0, d.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("coins", -1));
	}

	@Test
	public void aFailedVideoListKeepsWaitingWithoutHoldingUpTheApp() throws Exception {
		UIsourceActivity a = UIsourceActivityTest.courses("xiaoming@example.com");
		shadowOf(((PullDownView) a.findViewById(R.id.pulldown_listview_recomm)).getListView()).performItemClick(0);
		Intent open = shadowOf(a).getNextStartedActivity();
		// The token is spoiled after the click but before the detail is built, so only the
		// detail's video request fails.
		a.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
		SourceDetail d = Robolectric.buildActivity(SourceDetail.class, open).setup().get();
		// The courses screen can still load its bought tab while the detail's request has failed,
		// which shows the main thread is not held up.
		a.findViewById(R.id.ygm_radiobutton).performClick(); // the courses tab still loads its lists
		ListView ygm = ((PullDownView) a.findViewById(R.id.pulldown_listview_buy)).getListView();
		waitFor(() -> ygm.getAdapter().getCount() == 2);
		assertEquals(null, ((ListView) d.findViewById(R.id.video_list)).getAdapter());
		assertEquals(View.VISIBLE, d.findViewById(R.id.source_detail_pb).getVisibility());
	}

	/** A row that showed a video one may not play, reused for one that one may: play and download show. */
	@Test
	public void aReusedRowShowsPlayAndDownloadAgain() throws Exception {
		SourceDetail d = detail(UIsourceActivityTest.courses("xiaoming@example.com"), 0);
		// A fresh Video serves as the locked one; setCan_play(1) makes the other one playable.
		Video locked = new Video(), open = new Video();
		open.setCan_play(1);
		KcDetailAdapter adapter = new KcDetailAdapter(d, java.util.Arrays.asList(locked, open), null);
		ListView list = d.findViewById(R.id.video_list);
		// The view returned for position 0 is passed back as convertView for position 1, the way a
		// ListView recycles rows. The adapter must therefore set play and load visible again
		// rather than leave them gone.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.load).getVisibility());
	}

	/** On mobile data, wifi comes on while "是否切换到wifi状态下下载" is up: "确定" downloads. */
	@Test
	public void wifiOnBeforeConfirmDownloads() throws Exception {
		SourceDetail d = detail(UIsourceActivityTest.courses("xiaoming@example.com"), 0);
		// The tap happens on mobile data, so the wifi confirmation appears; wifi is switched on
		// only afterwards.
		row(d, 1).findViewById(R.id.load).performClick();
		ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With wifi now active, the positive button both opens the wifi settings and queues the
		// download.
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
		assertTrue(ShadowToast.showedToast("成功添加到下载队列"));
		waitFor(() -> ShadowToast.showedToast("下载成功"));
	}
}

/*
 * Two tests of downloading from the course tree. The first fakes an EDGE mobile network on the
 * shadow ConnectivityManager and taps a lesson's download button under changing network states. It
 * follows the toast, the cost dialog and the confirm dialog with its check box into the downloads
 * tab, checks the file's bytes, and then sees the playable icon and a shorter second round. The
 * second test checks that LessonManager.updateStatus does not undo a finished download. Network
 * entries are changed between clicks, so each click sees only the state set just before it.
 */
package com.Jalvilio.ui.allcourse;

import static com.Jalvilio.ui.LessonSteps.row;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.Jalvilio.R;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.download.DownloadActivity;
import com.Jalvilio.ui.main.MainTabActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;
import testing.CourseTest;

/** Downloading a lesson from the course tree: network checks, the 2G cost and confirm dialogs, the file, playable. */
public class LessonDownloadTest extends CourseTest {

    @Test
    public void downloadsALessonAfterItsDialogsAndShowsItPlayable() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // One edge instance serves as both the mobile entry and the active network, so it can be
        // put back after the outage.
        NetworkInfo edge = info(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.CONNECTED);
        // Wi-Fi is disconnected and mobile is connected, so the app takes its mobile-network
        // branch.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                info(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, edge);
        shadowOf(cm).setActiveNetworkInfo(edge);
        MainTabActivity tabs = LessonSteps.start();
        ExpandableListView list = LessonSteps.courseList(LessonSteps.allCourses(tabs));
        tap(list, "高中数学（2）");
        tap(list, "函数（2）");
        ImageView button = (ImageView) row(list, "函数的概念").findViewById(R.id.imageView2);

        // no network: told so
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.DISCONNECTED));
        // Only the mobile entry was replaced and the active info is still the connected edge, yet
        // the toast appears, so the check reads the per-type entries.
        button.performClick();
        assertEquals("网络不可用,请确认网络连接!", ShadowToast.getTextOfLatestToast());

        // on 2G the cost is confirmed first, then the download, whose box stops the asking
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, edge);
        button.performClick();
        // dialogWith finds the dialog by its message; click fails at once if there is none, then
        // accepts it.
        click(dialogWith("将使用2G/3G网络进行连接，会产生高额流量费用，是否继续?"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载课件", String.valueOf(shadowOf(confirm).getTitle()));
        // Ticking this box is what later limits the second download to the cost question.
        confirm.findViewById(R.id.download_confirm_check).performClick();
        click(confirm);

        // the downloads tab opens; the file url comes from the server and the file arrives whole
        assertTrue(tabs.getCurrentActivity() instanceof DownloadActivity);
        // The file url is asked for by lesson id before the download starts.
        assertTrue(received("xmlaction!lessoncheckxml.do", "lessonid=101"));
        LessonManager lessons = new LessonManager(tabs);
        // getFilePathName stays null until the download has finished.
        waitFor(() -> lessons.getFilePathName(101) != null);
        // The stored file equals the served media byte for byte, so nothing is changed at download
        // time.
        assertArrayEquals(StubServer.media.get("lesson.mp4"), Files.readAllBytes(new File(lessons.getFilePathName(101)).toPath()));

        // back in the tree the lesson shows as playable
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        tap(list, "函数（2）");
        tap(list, "函数（2）");
        // The button is looked up again because the rows drawn after the tab switch are new views.
        button = (ImageView) row(list, "函数的概念").findViewById(R.id.imageView2);
        // The play drawable is how a downloaded lesson's button shows itself.
        assertEquals(R.drawable.play_but_background, shadowOf(button.getDrawable()).getCreatedFromResId());

        // the next download asks no more than the 2G question
        ((ImageView) row(list, "函数的单调性").findViewById(R.id.imageView2)).performClick();
        AlertDialog cost = dialogWith("将使用2G/3G网络进行连接，会产生高额流量费用，是否继续?");
        click(cost);
        // The latest dialog is still the cost one, so no confirm dialog followed it.
        assertEquals(cost, ShadowDialog.getLatestDialog());
        assertTrue(received("xmlaction!lessoncheckxml.do", "lessonid=102"));
        waitFor(() -> lessons.getFilePathName(102) != null);
    }

    // The button marks the lesson "downloading" right after queuing it: a download done by then was marked back.
    @Test
    public void aDownloadDoneBeforeItsButtonMarksItStaysPlayable() throws Exception {
        // The row is written directly with status 0, so this test needs no course sync.
        exec("INSERT INTO lesson (_id, course_id, name, type, status, url) VALUES (101, 2, '函数的概念', 1, 0, '101')");
        LessonManager lessons = new LessonManager(RuntimeEnvironment.getApplication());
        // l is read before the download, so it still holds the old status when it is written back.
        Lesson l = lessons.get(101);
        LessonSteps.download(101);
        l.setStatus(3);
        lessons.updateStatus(l);
        // 4 is expected afterwards, not the 3 that was just written.
        assertEquals(4, lessons.get(101).getStatus());
    }

    private static void click(AlertDialog d) {
        // A missing dialog fails here with a clear assertion instead of a NullPointerException on
        // getButton.
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A network as a 2G device names it (the course code reads the type and subtype names). */
    private static NetworkInfo info(int type, String name, NetworkInfo.DetailedState state) {
        // One flag sets both the detailed state and the coarse State, so the two always agree.
        boolean on = state == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance takes no names, so they are set by reflection; every network built here
        // reports the EDGE subtype.
        ReflectionHelpers.setField(info, "mTypeName", name);
        ReflectionHelpers.setField(info, "mSubtypeName", "EDGE");
        return info;
    }
}

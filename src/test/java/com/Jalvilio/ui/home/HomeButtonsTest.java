/*
 * Exercises the home screen inside the main tab host, which each test starts through LessonSteps.
 * Buttons are found by their visible label anywhere in home's decor view; most start another
 * activity, whose intent the test reads back and builds, while all-courses switches tabs instead.
 * The last tests cover Back's exit dialog closing every open screen and the banner timer being
 * cancelled on destroy.
 */
package com.Jalvilio.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.ui.allcourse.AllCourseActivity;
import com.Jalvilio.ui.bulletin.BulletinActivity;
import com.Jalvilio.ui.chat.ChatActivity;
import com.Jalvilio.ui.democourse.DemoCourseActivity;
import com.Jalvilio.ui.favor.FavorCourseActivity;
import com.Jalvilio.ui.info.InfoActivity;
import com.Jalvilio.ui.listen.ListenListActivity;
import com.Jalvilio.ui.main.MainTabActivity;
import com.Jalvilio.ui.regist.RegistActivity;

import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testing.CourseTest;

/** Home's buttons open the course screens or switch tabs; Back asks to exit and closes every screen. */
public class HomeButtonsTest extends CourseTest {
    private MainTabActivity tabs;
    private HomeActivity home;

    @Before
    public void start() {
        tabs = LessonSteps.start();
        home = (HomeActivity) tabs.getCurrentActivity();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        // Each pair is a label and the activity it must start; two labels lead to the same
        // bulletin screen.
        Object[][] buttons = {
                {"关于我们", InfoActivity.class}, {"听课记录", ListenListActivity.class},
                {"免费试听", DemoCourseActivity.class}, {"公告", BulletinActivity.class},
                {"最新通知", BulletinActivity.class}, {"我的收藏", FavorCourseActivity.class},
                {"在线答疑", ChatActivity.class}, {"注册", RegistActivity.class}};
        for (Object[] b : buttons) {
            click((String) b[0]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            // the screen opens
            Activity screen = Robolectric.buildActivity(((Class<?>) b[1]).asSubclass(Activity.class), next).setup().get();
            assertTrue(screen.getWindow().getDecorView().isShown());
        }
    }

    @Test
    public void allCoursesSwitchesToItsTab() throws Exception {
        click("全部课程");
        // Index 1 is the second tab, the all-courses tab.
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        assertTrue(tabs.getCurrentActivity() instanceof AllCourseActivity);
        // the tab's course list loads behind a progress dialog: let it end within this test
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backAsksToExitAndClosesEveryScreen() {
        click("在线答疑");
        // The chat screen is built from home's intent so it is open when exit is confirmed.
        Activity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = dialogWith("确定要退出吗?");
        assertNotNull(exit);
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        // Confirming exit finishes the other open screen too, not just home.
        assertTrue(chat.isFinishing());
    }

    // the banner timer went on posting to a destroyed screen (a cancelled Timer takes no task)
    @Test(expected = IllegalStateException.class)
    public void destroyStopsTheBannerTimer() {
        HomeActivity gone = Robolectric.buildActivity(HomeActivity.class).setup().destroy().get();
        // mTimer is read straight from the destroyed activity; the test passes only when
        // scheduling on it throws.
        gone.mTimer.schedule(new TimerTask() { public void run() {} }, 0);
    }

    private void click(String label) {
        View v = withText(home.getWindow().getDecorView(), label);
        // The label is the failure message, so a missing button names itself.
        assertNotNull(label, v);
        v.performClick();
    }
}

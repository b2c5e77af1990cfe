/*
 * Builds the info activity alone. One test checks its title, the asset URL loaded into the WebView
 * and that the bundled page exists with that title, then closes it from the back header. The other
 * seeds a downloaded lesson, turns off saveDownload and drives the exit dialog, which must finish
 * the screen, empty the downloads table and delete the file.
 */
package com.Jalvilio.ui.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.ui.LessonSteps;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testing.CourseTest;

/** The info page: the bundled page in the WebView; the back header closes it; its exit dialog. */
public class InfoActivityTest extends CourseTest {

    @Test
    public void showsTheBundledPageAndGoesBack() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("关于我们", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        WebView web = (WebView) info.findViewById(R.id.web_view);
        // The shadow records the URL requested; the page itself is read from the assets below.
        assertEquals("file:///android_asset/houda/houda.htm", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = info.getAssets().open("houda/houda.htm")) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<title>关于我们</title>"));
        }

        info.findViewById(R.id.backHeader).performClick();
        assertTrue(info.isFinishing());
    }

    // the exit dialog read preferences never opened (a crash), and deleted the download folder as it was
    @Test
    public void exitClearsTheDownloadsWhenTheyAreNotToBeKept() throws Exception {
        exec("INSERT INTO lesson (_id, course_id, name, type, status, url) VALUES (101, 2, '函数的概念', 1, 0, '101')");
        File file = LessonSteps.download(101);
        RuntimeEnvironment.getApplication().getSharedPreferences("eaststudy", Context.MODE_PRIVATE).edit().putBoolean("saveDownload", false).commit();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // The exit dialog is opened through the activity's own method rather than a key event.
        info.ShowExitdialog();
        dialogWith("确定要退出吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
        assertEquals(0, count("SELECT count(*) FROM downloads"));
        // The downloaded file is gone, not just its row.
        assertFalse(file.exists());
    }
}

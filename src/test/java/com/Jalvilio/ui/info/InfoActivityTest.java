package com.Jalvilio.ui.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.Jalvilio.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.CourseTest;

/** The info page: the bundled page in the WebView; the back header closes it. */
public class InfoActivityTest extends CourseTest {

    @Test
    public void showsTheBundledPageAndGoesBack() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("关于我们", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        WebView web = (WebView) info.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/houda/houda.htm", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = info.getAssets().open("houda/houda.htm")) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<title>关于我们</title>"));
        }

        info.findViewById(R.id.backHeader).performClick();
        assertTrue(info.isFinishing());
    }
}

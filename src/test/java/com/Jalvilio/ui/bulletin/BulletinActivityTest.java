/*
 * Opens BulletinActivity and waits for its adapter, then checks that the two stub bulletins come
 * from bulletin.aspx, each row drawn as title then date, with the later date first.
 */
package com.Jalvilio.ui.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.Jalvilio.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.CourseTest;

/** The bulletins: titles and dates from the server, newest first. */
public class BulletinActivityTest extends CourseTest {

    @Test
    public void showsTheServersBulletins() throws Exception {
        BulletinActivity bulletins = Robolectric.buildActivity(BulletinActivity.class).setup().get();
        ListView list = (ListView) bulletins.findViewById(R.id.bulletin_list);
        // The adapter is set only when the loaded bulletins arrive, so its presence marks the load
        // as done.
        waitFor(() -> list.getAdapter() != null);

        assertTrue(received("bulletin.aspx"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("新增高中英语课程\n2013-02-20\n", text(list.getAdapter().getView(0, null, list)));
        assertEquals("寒假课程安排\n2013-01-10\n", text(list.getAdapter().getView(1, null, list)));
    }
}

/*
 * Checks FeedbackActivity. The content and contact fields are sent with the token stored in the
 * "user_info" preferences and recorded in QaSearch.feedback, followed by a thank-you toast. Blank
 * content or an empty contact is refused with a toast and nothing is recorded. open stores the
 * token before the activity is created.
 */
package com.jalvilio.activitys;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import com.jalvilio.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.QaSearch;
import testing.ServerTest;

public class FeedbackActivityTest extends ServerTest {

    private FeedbackActivity open() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .edit().putString("token", "tok-feedback").commit();
        return Robolectric.setupActivity(FeedbackActivity.class);
    }

    @Test
    public void sendsFeedbackAndThanks() throws Exception {
        FeedbackActivity a = open();
        ((EditText) a.findViewById(R.id.feedback_content)).setText("  题目太少  ");
        ((EditText) a.findViewById(R.id.feedback_contact)).setText("13800000000");
        // QaSearch.feedback is shared across tests, so before is the index this test's entry will
        // take.
        int before = QaSearch.feedback.size();
        a.findViewById(R.id.feedback_publish).performClick();
        // Sending is asynchronous; the toast marks its end.
        waitFor(() -> "谢谢您的意见".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> f = QaSearch.feedback.get(before);
        // The surrounding spaces are trimmed before sending.
        assertEquals("题目太少", f.get("content"));
        assertEquals("13800000000", f.get("contact"));
        assertEquals("tok-feedback", f.get("token"));
    }

    @Test
    public void emptyContentOrContactIsRefused() {
        FeedbackActivity a = open();
        int before = QaSearch.feedback.size();
        ((EditText) a.findViewById(R.id.feedback_content)).setText("   ");
        a.findViewById(R.id.feedback_publish).performClick();
        assertEquals("意见不能为空噢", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.feedback_content)).setText("好用");
        // The contact is still empty here, so it gets its own message.
        a.findViewById(R.id.feedback_publish).performClick();
        assertEquals("联系方式是我们反馈礼物的唯一途径噢", ShadowToast.getTextOfLatestToast());
        // Neither refused submit reached the server.
        assertEquals(before, QaSearch.feedback.size());
    }
}

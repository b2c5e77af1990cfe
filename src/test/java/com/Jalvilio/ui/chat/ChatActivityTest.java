/*
 * Each test registers a fresh user through RegistActivityTest, so the stub's questions and the
 * chat rows can be matched to that user, and signs out afterwards. The first test sends a question
 * and checks that the stub kept it under the qid of the local chat row. It also checks that
 * answer.aspx was asked with that qid and that the reply row shows its picture, and that reopening
 * the chat adds no second copy. The second test covers blank text rejected without a request and a
 * question refused by the server being removed from both the list and the table.
 */
package com.Jalvilio.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.ui.regist.RegistActivityTest;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONObject;

import stub.CourseApi;
import testing.CourseTest;

/** Asking the teacher: the stored conversation, the question sent, the teacher's reply with its picture. */
public class ChatActivityTest extends CourseTest {
    /**
     * The registered user's name, used to find this test's question among all those the stub
     * holds.
     */
    private String user;

    @Before
    public void newUser() throws Exception {
        user = RegistActivityTest.registerNewUser();
    }

    @After
    public void signOut() {
        SysApplication.setUser(null, null, null, null);
    }

    @Test
    public void asksAndShowsTheTeachersReplyWithItsPicture() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // the stored conversation starts with the teacher's greeting
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row(list, 0).contains("你好，我是你的答疑老师"));

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("函数的定义域怎么求？");
        chat.findViewById(R.id.btn_send).performClick();
        // Three rows: the greeting, the question and the teacher's reply.
        waitFor(() -> list.getAdapter().getCount() == 3);

        // the server keeps the question under the id the app keeps it with, and is asked for replies after it
        JSONObject q = question();
        assertEquals("函数的定义域怎么求？", q.getString("content"));
        // Chat rows of type 1 are questions; the local row's _id must equal the qid the server
        // kept.
        assertEquals(1, count("SELECT count(*) FROM chat WHERE type = 1 AND _id = ?", q.getString("qid")));
        assertTrue(received("answer.aspx", "username=" + user, "mobile_qid=" + q.getString("qid")));
        assertTrue(row(list, 1).contains("函数的定义域怎么求？"));
        assertTrue(row(list, 2).contains(q.getJSONObject("reply").getString("content")));
        // A fresh row view for the reply, so the picture state comes from binding alone.
        ImageView picture = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.iv_chatcontent);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());

        // opened again: the reply, fetched once more, is kept once
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.listview);
        // A marker queued on AsyncTask.SERIAL_EXECUTOR runs only after the tasks queued before it,
        // including the second activity's fetch; idling then delivers their results to the list.
        AtomicBoolean fetched = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
        waitFor(fetched::get);
        shadowOf(Looper.getMainLooper()).idle();
        // Still three rows: the reply fetched again was not stored a second time.
        assertEquals(3, list2.getAdapter().getCount());
    }

    @Test
    public void emptyTextIsNotSentAndARefusedQuestionIsTakenBack() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.listview);
        EditText text = (EditText) chat.findViewById(R.id.et_sendmessage);
        text.setText("  ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // Blank text is refused before any request is made.
        assertFalse(received("question.aspx", "username=" + user));

        // Only the password is changed, so the request names the same user and the server refuses
        // it.
        SysApplication.setUser(SysApplication.getUserId(), user, "wrong", SysApplication.getLoginId());
        text.setText("还在吗");
        chat.findViewById(R.id.btn_send).performClick();
        // The refusal arrives from a background request, so waitFor polls for its toast.
        waitFor(() -> "发送失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
        // No question row is left in the table after the refusal.
        assertEquals(0, count("SELECT count(*) FROM chat WHERE type = 1"));
    }

    private JSONObject question() {
        // The stub adds questions from its own threads, so the list is read under its lock.
        synchronized (CourseApi.questions) {
            for (JSONObject q : CourseApi.questions) if (user.equals(q.getString("username"))) return q;
        }
        throw new AssertionError("no question kept");
    }

    private static String row(ListView list, int i) {
        return text(list.getAdapter().getView(i, null, list));
    }
}

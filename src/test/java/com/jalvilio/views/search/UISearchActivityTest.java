/*
 * Tests the search screen, which shows subject buttons from the server in a FlowLayout; tapping a
 * subject replaces them with its items, and the search button returns the keyword (and the chosen
 * item's id, if any) as the activity result. The tests wait for the buttons the stub QaSearch
 * serves, make choices, and read the result intent. One test swaps QaSearch.subjects for an empty
 * array and restores it in a finally block, because that list is shared.
 */
package com.jalvilio.views.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jalvilio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.QaSearch;
import testing.ServerTest;

public class UISearchActivityTest extends ServerTest {

    /**
     * Reads the label of the i-th button in the flow.
     */
    private static String text(FlowLayout flow, int i) {
        return ((Button) flow.getChildAt(i)).getText().toString();
    }

    private UISearchActivity openWithSubjects() throws Exception {
        UISearchActivity a = Robolectric.setupActivity(UISearchActivity.class);
        FlowLayout flow = a.findViewById(R.id.search_flowlayout);
        // The stub serves four subjects, so four buttons mean the list has loaded.
        waitFor(() -> flow.getChildCount() == 4);
        return a;
    }

    @Test
    public void subjectThenItemGivesTheItemsId() throws Exception {
        UISearchActivity a = openWithSubjects();
        FlowLayout flow = a.findViewById(R.id.search_flowlayout);
        assertEquals("语文", text(flow, 0));
        assertEquals("数学", text(flow, 1));

        flow.getChildAt(1).performClick();
        // After tapping a subject, its three items replace the subjects, and the subject name
        // moves to the header.
        waitFor(() -> flow.getChildCount() == 3 && "函数".equals(text(flow, 0)));
        assertEquals("数学", ((TextView) a.findViewById(R.id.search_selected_subject_text)).getText().toString());

        flow.getChildAt(1).performClick(); // 几何
        // Choosing an item puts the item's name in the header, and its id is what the result
        // returns.
        waitFor(() -> "几何".equals(((TextView) a.findViewById(R.id.search_selected_subject_text)).getText().toString()));
        ((EditText) a.findViewById(R.id.search_edittext_searchtext)).setText("三角形");
        a.findViewById(R.id.search_button_search).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1, result.getIntExtra("flag", 0));
        assertEquals("三角形", result.getStringExtra("keyword"));
        // flag 1 marks a search with a chosen item, whose id is "202".
        assertEquals("202", result.getStringExtra("subject"));
    }

    @Test
    public void keywordAloneSearchesWithoutSubject_nothingAsksForAKeyword() throws Exception {
        UISearchActivity a = openWithSubjects();
        a.findViewById(R.id.search_button_search).performClick();
        // An empty keyword is refused with a toast before any result is set.
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.search_edittext_searchtext)).setText("牛顿");
        a.findViewById(R.id.search_button_search).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("牛顿", result.getStringExtra("keyword"));
        // With no item chosen, the result carries no subject.
        assertEquals(null, result.getStringExtra("subject"));
    }

    /** Back to the subject list drops the chosen subject: the keyword then searches everywhere. */
    @Test
    public void leftButtonDropsTheChosenSubject() throws Exception {
        UISearchActivity a = openWithSubjects();
        FlowLayout flow = a.findViewById(R.id.search_flowlayout);
        flow.getChildAt(1).performClick(); // 数学
        waitFor(() -> flow.getChildCount() == 3);
        a.findViewById(R.id.search_button_left).performClick();
        // Four buttons again show the subjects were restored and the choice was dropped.
        waitFor(() -> flow.getChildCount() == 4);
        ((EditText) a.findViewById(R.id.search_edittext_searchtext)).setText("牛顿");
        a.findViewById(R.id.search_button_search).performClick();
        assertEquals(null, shadowOf(a).getResultIntent().getStringExtra("subject"));
    }

    /** With no subjects from the server, the forward button opens nothing. */
    @Test
    public void forwardWithoutSubjects() throws Exception {
        JSONArray subjects = QaSearch.subjects;
        QaSearch.subjects = new JSONArray();
        try {
            UISearchActivity a = Robolectric.setupActivity(UISearchActivity.class);
            // A non-null subjectStrArr shows that the empty reply was handled before the forward
            // tap.
            waitFor(() -> ReflectionHelpers.getField(a, "subjectStrArr") != null);
            a.findViewById(R.id.search_button_right).performClick();
            // Running the queued main-thread work first means a layout posted by the tap would
            // already be counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((FlowLayout) a.findViewById(R.id.search_flowlayout)).getChildCount());
        } finally {
            QaSearch.subjects = subjects;
        }
    }
}

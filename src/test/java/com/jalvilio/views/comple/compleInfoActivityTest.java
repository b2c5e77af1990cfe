/*
 * Registers a fresh user in the stub server state and stores a token for them in "user_info", so
 * the activity opens as a signed-in session. The test then fills and submits the profile form and
 * checks two things: the next screen, and the fields the server wrote onto that same user object.
 */
package com.jalvilio.views.comple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.jalvilio.MainActivity;
import com.jalvilio.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.QaState;
import testing.ServerTest;

public class compleInfoActivityTest extends ServerTest {
	private QaState.User user;
	private compleInfoActivity comple;

	@Before
	public void registered() {
		// The nanoTime suffix gives every run a distinct address, so the new user never collides
		// with one registered earlier.
		user = QaState.addUser("comple" + System.nanoTime() + "@example.com", "123456");
		// commit writes synchronously, so the activity created on the next line already finds the
		// token and the id.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("token", QaState.newToken(user)).putString("user_id", user.id).commit();
		comple = Robolectric.setupActivity(compleInfoActivity.class);
	}

	private void fill(String name, String school) {
		((EditText) comple.findViewById(R.id.comple_name)).setText(name);
		((EditText) comple.findViewById(R.id.comple_school)).setText(school);
	}

	@Test
	public void completedProfileIsStoredAndTheMainScreenOpens() throws Exception {
		fill("小刚", "第一中学");
		((Spinner) comple.findViewById(R.id.comple_grade)).setSelection(4);
		((RadioGroup) comple.findViewById(R.id.comple_gender)).check(R.id.comple_gender_f);
		comple.findViewById(R.id.comple_submit).performClick();
		// The submit completes only after the server answers, so the test waits for the launch
		// instead of checking right after the click; peek leaves the launch recorded for the
		// assertion that follows.
		waitFor(() -> shadowOf(comple).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(comple).getNextStartedActivity().getComponent().getClassName());
		assertEquals("小刚", user.name);
		assertEquals("4", user.grade); // 高二
		assertEquals("f", user.gender);
		assertEquals("1", user.school_id);
		assertEquals("第一中学", user.school);
		assertEquals(true, user.complete());
	}
}

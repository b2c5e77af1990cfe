/*
 * Checks that each of the start screen's two buttons launches the expected activity, reading each
 * launch from Robolectric's record of started activities.
 */
package com.jalvilio.views.begin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.jalvilio.R;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.register.UIRegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.ServerTest;

public class UIBeginActivityTest extends ServerTest {

	@Test
	public void itsButtonsOpenRegistrationAndSignIn() {
		// setupActivity takes the activity through create, start and resume, so its buttons are
		// wired before they are clicked.
		UIBeginActivity begin = Robolectric.setupActivity(UIBeginActivity.class);
		begin.findViewById(R.id.begin_button_register).performClick();
		assertEquals(UIRegisterActivity.class.getName(),
				shadowOf(begin).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity removes the launch it returns from the record, so this assertion
		// sees only the sign-in launch and not the earlier registration launch.
		begin.findViewById(R.id.begin_button_login).performClick();
		assertEquals(UILoginActivity.class.getName(),
				shadowOf(begin).getNextStartedActivity().getComponent().getClassName());
	}
}

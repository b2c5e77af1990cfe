package com.jalvilio.views.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.jalvilio.R;
import com.jalvilio.views.publish.UIPublishActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import testing.ServerTest;

public class UIPopwindowSelectphotomodeActivityTest extends ServerTest {

	@Test
	public void takenPhotoIsSavedAndHandedToThePublishScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UIPopwindowSelectphotomodeActivity popup = Robolectric.setupActivity(UIPopwindowSelectphotomodeActivity.class);
		popup.findViewById(R.id.selectphotomode_photo).performClick();
		Intent camera = shadowOf(popup).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(popup).receiveResult(camera, Activity.RESULT_OK, photo);
		Intent publish = shadowOf(popup).getNextStartedActivity();
		assertEquals(UIPublishActivity.class.getName(), publish.getComponent().getClassName());
		assertTrue(new File(publish.getStringExtra("data")).length() > 0);
		assertTrue(popup.isFinishing());
	}
}

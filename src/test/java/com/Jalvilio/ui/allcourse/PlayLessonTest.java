/*
 * Tests playing a downloaded lesson, and the header decoder on its own. The first test signs a
 * user in, downloads lesson 101, taps its play button and follows the started intent into
 * VideoPlayerActivity. It checks the file restored in place, the encstat flag, the title, the
 * video path, the user-name overlay, the favourite flag and the listening record written on pause.
 * It then shows that a file grown by one byte is refused. The second test encrypts a buffer with
 * DES and checks that VideoDec returns its plain bytes. signOut runs after each test, so later
 * tests start signed out.
 */
package com.Jalvilio.ui.allcourse;

import static com.Jalvilio.ui.LessonSteps.row;
import static com.Jalvilio.ui.LessonSteps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.ui.LessonSteps;
import com.Jalvilio.video.VideoDec;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;
import testing.CourseTest;

/** Playing a downloaded lesson: the file restored, the player with the user's watermark, the record, the favourite. */
public class PlayLessonTest extends CourseTest {

    @After
    public void signOut() {
        // Clears the user set by the test so later tests start signed out.
        SysApplication.setUser(null, null, null, null);
    }

    @Test
    public void restoresAndPlaysTheLessonKeepsItsRecordAndMarksItFavourite() throws Exception {
        // The second argument is the name later expected on the player's overlay.
        SysApplication.setUser("7", "student", "secret", "s7");
        AllCourseActivity all = LessonSteps.allCourses(LessonSteps.start());
        File file = LessonSteps.download(101);
        ExpandableListView list = LessonSteps.courseList(all);
        tap(list, "高中数学（2）");
        tap(list, "函数（2）");
        View play = row(list, "函数的概念").findViewById(R.id.imageView2);
        play.performClick();
        // The intent appears only after the file has been restored, so waitFor polls.
        // getNextStartedActivity removes what it returns, so the one-element array keeps it for
        // the checks below.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(all).getNextStartedActivity()) != null);

        // the player gets the file, its first 8 KiB restored
        assertEquals(VideoPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(file.getPath(), next[0].getStringExtra("playingUri"));
        // The stub's array is cloned so its bytes stay as served. The expected file is those bytes
        // with the first 8192 each XORed with 0x05, restored in place.
        byte[] plain = StubServer.media.get("lesson.mp4").clone();
        for (int i = 0; i < 8192; i++) plain[i] ^= 0x05;
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
        // count returns the query's single value, here the encstat column of the restored lesson.
        assertEquals(2, count("SELECT encstat FROM lesson WHERE _id = 101"));

        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, next[0]).setup();
        // The overlay is a sibling of the player, the child at index 1 of its parent.
        ViewGroup screen = (ViewGroup) player.get().findViewById(R.id.lesson_player).getParent();
        assertEquals("函数的概念", ((TextView) player.get().findViewById(R.id.lesson_name)).getText().toString());
        assertEquals(file.getPath(), shadowOf((VideoView) player.get().findViewById(R.id.lesson_player)).getVideoPath());
        // The overlay's text is read from its mText field by reflection, and it must be the
        // signed-in user's name.
        assertEquals("student", ReflectionHelpers.getField(screen.getChildAt(1), "mText"));

        // listened for 65 s, marked as favourite, left: the record is kept
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        player.get().findViewById(R.id.btn_fav).performClick();
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT favor FROM lesson WHERE _id = 101"));
        // Pausing is what writes the record, so it is checked only after this call.
        player.pause();
        assertEquals(1, count("SELECT count(*) FROM record WHERE lesson_id = 101 AND name = '函数的概念' AND total >= 65000"));

        // a file whose size no longer matches is not played
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(0);
        }
        play.performClick();
        assertEquals("课件已损坏,请重新下载", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, and the file is left in place instead of being deleted.
        assertNull(shadowOf(all).getNextStartedActivity());
        assertTrue(file.exists());
    }

    // the DES decoder was given 16-byte key and IV: it never started, and decrypting threw
    @Test
    public void videoDecRestoresADesEncryptedHeader() throws Exception {
        // PKCS5 padding on 8184 bytes, a multiple of 8, adds a full block: 8192 encrypted bytes
        // plus 4 plain ones make a 8196-byte file, which must decode back to the 8188 plain bytes.
        Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_DES".getBytes(), "DES"), new IvParameterSpec("fedcba98".getBytes()));
        byte[] plain = Arrays.copyOf("lesson".getBytes(), 8188);
        File f = File.createTempFile("lesson", ".dat");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(des.doFinal(plain, 0, 8184));
            out.write(plain, 8184, 4);
        }
        String path = new VideoDec(RuntimeEnvironment.getApplication()).DecryptVideo(f.getPath());
        assertArrayEquals(plain, Files.readAllBytes(new File(path).toPath()));
    }
}

/*
 * Checks the favourites screen against what the video player leaves behind: two lessons are stored
 * as downloaded, one is marked through the player's favourite button, then the favourites activity
 * is built and played from. A second test covers an empty list and a favourite whose download is
 * gone, both reported only by a toast.
 */
package com.Jalvilio.ui.favor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testing.CourseTest;

/** Favourites: the lessons marked in the player, played from the list. */
public class FavorCourseActivityTest extends CourseTest {

    @Test
    public void listsTheLessonsMarkedInThePlayerAndPlaysOne() throws Exception {
        // two downloaded lessons
        File file = Files.createTempFile("lesson", ".mp4").toFile();
        // 16384 zero bytes, matching the total_size given to both success rows.
        Files.write(file.toPath(), new byte[16384]);
        // Status 4 marks both lessons as downloaded; neither starts as a favourite.
        exec("INSERT INTO lesson (_id, course_id, name, type, status, encstat) VALUES (101, 2, '函数的概念', 1, 4, 1), (102, 2, '函数的单调性', 1, 4, 1)");
        exec("INSERT INTO success (_id, lession_name, filename, status, total_size) VALUES (101, '函数的概念', ?, 4, 16384), (102, '函数的单调性', ?, 4, 16384)",
                file.getPath(), file.getPath());

        // the first is marked in the player
        EastStudy.PLAYING_LESSON_ID = 101;
        // The player gets only the file path; the lesson it marks comes from the static playing id
        // set just above.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra(EastStudy.PLAYING_URI, file.getPath())).setup().get();
        player.findViewById(R.id.btn_fav).performClick();
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        player.finish();

        FavorCourseActivity favor = Robolectric.buildActivity(FavorCourseActivity.class).setup().get();
        ListView list = (ListView) favor.findViewById(R.id.favor_list);
        // Only the lesson marked in the player is listed, though both are downloaded.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("函数的概念", text(list.getAdapter().getView(0, null, list)));
        // dark text on the light list, as the other course lists
        assertEquals(favor.getResources().getColor(R.color.black), ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

        // Cleared so the final check proves the list click set the playing id again.
        EastStudy.PLAYING_LESSON_ID = 0;
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The player may start after the click returns, so the test polls for it.
        waitFor(() -> shadowOf(favor).peekNextStartedActivity() != null);
        Intent play = shadowOf(favor).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getPath(), play.getStringExtra(EastStudy.PLAYING_URI));
        assertEquals(101, EastStudy.PLAYING_LESSON_ID);
    }

    @Test
    public void noFavouritesAndADeletedLessonAreTold() throws Exception {
        FavorCourseActivity favor = Robolectric.buildActivity(FavorCourseActivity.class).setup().get();
        assertEquals("暂无收藏课程", ShadowToast.getTextOfLatestToast());

        // a favourite whose download was deleted
        exec("INSERT INTO lesson (_id, course_id, name, type, status, favor) VALUES (103, 3, '等差数列', 1, 0, 1)");
        // Built again because the list is loaded when the activity is set up.
        favor = Robolectric.buildActivity(FavorCourseActivity.class).setup().get();
        ListView list = (ListView) favor.findViewById(R.id.favor_list);
        // This lesson has status 0, so there is nothing to play and no activity is started.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("课件已被删除或正在下载", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(favor).getNextStartedActivity());
    }
}

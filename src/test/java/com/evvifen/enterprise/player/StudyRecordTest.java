/*
 * Signs in as demo, opens course 101's play screen and starts playback. Through the server's
 * lessonList it checks that chapter 1011's lastTime is first reset to 0 by the start record. After
 * 75 s of main-looper time, pausing the activity must set lastTime to the player's position in
 * whole seconds.
 */
package com.evvifen.enterprise.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The player's study records reach the server. */
public class StudyRecordTest extends PlayerTestBase {

    /** The start record and the one sent when the page pauses carry the position (do=user&m=saveStudyRecord). */
    @Test
    public void heartbeatsSaveTheStudyRecord() throws Exception {
        signIn("demo", "demo123");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CoursePlayActivity.class)
                .putExtra(CoursePlayActivity.COURSE_ID_EXTRA, "101");
        ActivityController<CoursePlayActivity> c = Robolectric.buildActivity(CoursePlayActivity.class, in).setup();
        PlayerFragment f = playerFragment(c.get(), R.id.course_player_container);
        await(() -> ready(f));
        view(f, R.id.player_big_start).performClick();
        // chapter 1011 was finished (lastTime 300): the start record puts it at 0
        await(() -> "0".equals(serverLastTime("1011")));

        // idleFor advances Robolectric's clock, which SystemClock.elapsedRealtime follows, so the
        // fake player's position moves by at least 75 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        // Milliseconds become whole seconds, e.g. 75 400 ms gives "75". The position is read
        // before the pause so the test knows what the pause record should carry.
        String position = String.valueOf(player(f).getCurrentPosition() / 1000);
        assertTrue(Integer.parseInt(position) >= 75);
        c.pause();
        await(() -> position.equals(serverLastTime("1011")));
    }
}

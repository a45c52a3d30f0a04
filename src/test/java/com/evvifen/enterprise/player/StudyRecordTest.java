package com.evvifen.enterprise.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** J21: the player's study records reach the server. */
public class StudyRecordTest extends PlayerTestBase {

    /** The start record and the one sent when the page pauses carry the position (do=user&m=saveStudyRecord). */
    @Test
    public void heartbeatsSaveTheStudyRecord() throws Exception {
        signIn();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CoursePlayActivity.class)
                .putExtra(CoursePlayActivity.COURSE_ID_EXTRA, "101");
        ActivityController<CoursePlayActivity> c = Robolectric.buildActivity(CoursePlayActivity.class, in).setup();
        PlayerFragment f = playerFragment(c.get(), R.id.course_player_container);
        await(() -> ready(f));
        view(f, R.id.player_big_start).performClick();
        // chapter 1011 was finished (lastTime 300): the start record puts it at 0
        await(() -> "0".equals(serverLastTime("1011")));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        String position = String.valueOf(player(f).getCurrentPosition() / 1000);
        assertEquals(75, Integer.parseInt(position), 3);
        c.pause();
        await(() -> position.equals(serverLastTime("1011")));
    }

    static String serverLastTime(String lessonId) {
        try {
            JSONArray list = new JSONObject(api("do", "course", "m", "lessonList", "courseId", "101", "userId", "10001"))
                    .getJSONObject("result").getJSONArray("chapterList");
            for (int i = 0; i < list.length(); i++) {
                if (lessonId.equals(list.getJSONObject(i).getString("lessonId"))) {
                    return list.getJSONObject(i).getString("lastTime");
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

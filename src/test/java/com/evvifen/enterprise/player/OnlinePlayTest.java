/*
 * Plays chapters of course 101 online through the course page's embedded PlayerFragment and drives
 * its controls. Each test signs in, opens the course, waits for the player to be ready and presses
 * the big start button, as auto-play is off. Time is moved on with the main looper's idleFor, so
 * position and duration checks depend on the simulated clock and not on real time. The second test
 * runs its steps in a set order: landscape first, since the play list is opened from the landscape
 * controls, then the chapter switch, quality, speed and back.
 */
package com.evvifen.enterprise.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A chapter chosen on the course page plays online; the player's controls act on it. */
public class OnlinePlayTest extends PlayerTestBase {

    /**
     * The course page resolves its first chapter (do=video&m=video)
     * and the player loads the server's playlist for it; the stand-in only gets ready when the
     * first AES-128 segment decrypts with the key the app decoded through CompositeCipher.
     */
    @Test
    public void courseChapterPlaysFromItsLinkWithTheDecodedKey() {
        signIn("demo", "demo123");
        CoursePlayActivity a = openCourse("101");
        PlayerFragment f = playerFragment(a, R.id.course_player_container);
        await(() -> ready(f));
        // auto-play is off by default: the cover and the big play button wait for the user
        assertTrue(f.bigPlayButtonShown());
        assertFalse(player(f).getPlayWhenReady());

        view(f, R.id.player_big_start).performClick();
        await(() -> player(f).getPlayWhenReady());
        assertEquals(300000, player(f).getDuration());     // chapter 1011 is 300 s
        assertFalse(f.bigPlayButtonShown());
        RecyclerView list = (RecyclerView) view(f, R.id.play_list_left);
        // Course 101 lists four chapters in the play list.
        assertEquals(4, ((PlayListAdapter) list.getAdapter()).getChapterCount());
    }

    @Test
    public void playListSwitchResumesAndHdSpeedFullScreenApply() {
        signIn("demo", "demo123");
        CoursePlayActivity a = openCourse("101");
        PlayerFragment f = playerFragment(a, R.id.course_player_container);
        await(() -> ready(f));
        view(f, R.id.player_big_start).performClick();

        view(f, R.id.mediacontroller_switch_landscape).performClick();
        // The orientation request is handled on the main looper, so it is idled before checking.
        idle(Duration.ofMillis(100));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Landscape hides the intro and directory fragment so the player fills the screen.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.course_intro_and_dir_container).isHidden());

        // chapter 1012 was left at 120 s (28 %): it resumes there
        view(f, R.id.play_more).performClick();
        idle(Duration.ofSeconds(1));
        RecyclerView list = (RecyclerView) view(f, R.id.play_list_left);
        // Position 1 in the play list is chapter 1012.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> ready(f) && player(f).getDuration() == 420000);
        long resumed = player(f).getCurrentPosition();
        // 120 s of 420 s is about 28 %; the 2 s window allows for playback moving on after the
        // seek.
        assertTrue("resumed at " + resumed, resumed >= 120000 && resumed < 122000);

        Button hd = (Button) view(f, R.id.mediacontroller_hsd);
        // The quality switch builds a new player instance, so the old one is kept in order to wait
        // for the swap.
        SimpleExoPlayer low = player(f);
        hd.performClick();
        await(() -> player(f) != low && ready(f));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.video_quaility_high), hd.getText().toString());
        // The new quality resumes within 2 s of where the low one was.
        assertTrue(Math.abs(player(f).getCurrentPosition() - resumed) < 2000);

        view(f, R.id.exo_control_speed).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView speeds = (ListView) popup.getContentView();
        speeds.getAdapter().getView(3, null, speeds).performClick();    // 1.5
        assertEquals("1.5X", ((TextView) view(f, R.id.exo_control_speed)).getText().toString());
        long before = player(f).getCurrentPosition();
        idle(Duration.ofSeconds(10));
        long advanced = player(f).getCurrentPosition() - before;
        // At 1.5X, 10 s of clock time moves playback 15000 ms; the range allows up to 1 s of
        // slack.
        assertTrue("advanced " + advanced, advanced >= 15000 && advanced < 16000);

        // Back from landscape returns to portrait instead of closing the page.
        a.onBackPressed();
        idle(Duration.ofMillis(100));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aChapterPlayedToItsEndStartsTheNextOne() {
        signIn("demo", "demo123");
        CoursePlayActivity a = openCourse("101");
        PlayerFragment f = playerFragment(a, R.id.course_player_container);
        await(() -> ready(f));
        view(f, R.id.player_big_start).performClick();
        idle(Duration.ofSeconds(301));      // chapter 1011 is 300 s
        await(() -> ready(f) && player(f).getDuration() == 420000);     // chapter 1012 is 420 s
    }

    /**
     * Runs the main looper's scheduled work across d of simulated time.
     */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}

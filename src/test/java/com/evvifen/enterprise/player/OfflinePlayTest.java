/*
 * Checks playback of a downloaded chapter with no network, and the offline path of study records.
 * Both tests sign in, mark a chapter downloaded, cut the network with network(-1), and start
 * PlayerActivity from the download screen. The first reads the rewritten playlist on disk; the
 * second plays long enough for the heartbeat to count, pauses, reads the LocalPosition rows in
 * analytics.db, then restores Wi-Fi and calls flushOfflineRecords until the rows are gone and the
 * server holds the position. The database helpers turn any failure into an AssertionError, so a
 * database error fails the test instead of reading as zero.
 */
package com.evvifen.enterprise.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.log.AnalyticsManager;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** A finished download plays with no network, and its study records are kept offline until they are sent. */
public class OfflinePlayTest extends PlayerTestBase {

    /** The download screen's play call: the local playlist is localized and plays with the stored key. */
    @Test
    public void downloadedChapterPlaysOfflineFromItsLocalPlaylist() throws Exception {
        signIn("demo", "demo123");
        downloaded("101", "1011");
        // The network is cut before the player starts, so the chapter must play from its local
        // files alone.
        network(-1);

        PlayerActivity a = play(downloadScreen()).get();
        PlayerFragment f = playerFragment(a, R.id.player_container);
        await(() -> ready(f));
        // 300000 ms is chapter 1011's length of 300 s.
        assertEquals(300000, player(f).getDuration());
        String playlist = new String(Files.readAllBytes(playlist("101", "1011").toPath()), StandardCharsets.UTF_8);
        // the key line lost its URI (the stored key is used) and the segments are the files beside it
        assertTrue(playlist, playlist.contains("#EXT-X-KEY:METHOD=AES-128\r\n") && !playlist.contains("URI="));
        // The \r\n on both sides shows seg0.ts stands as a whole line of its own.
        assertTrue(playlist, playlist.contains("\r\nseg0.ts\r\n"));
    }

    /** Offline the record is kept as a LocalPosition row; flushOfflineRecords uploads it (saveStudyRecordOffline) and deletes it. */
    @Test
    public void offlineRecordsAreKeptThenFlushed() throws Exception {
        signIn("demo", "demo123");
        downloaded("101", "1013");
        network(-1);
        ActivityController<PlayerActivity> c = play(downloadScreen());
        PlayerFragment f = playerFragment(c.get(), R.id.player_container);
        await(() -> ready(f));
        // the full-screen guide holds the first play until it is tapped
        view(f, R.id.player_first_guide_root).performClick();
        await(() -> ready(f) && player(f).getPlayWhenReady());
        // the heartbeat counts watched seconds on its own clock (real time): until it has counted 2
        for (long end = System.currentTimeMillis() + 60000; f.heartbeatTicker.getPlayedSeconds() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Advancing the main looper by 42 s moves playback past the 30 s mark, which may add the
        // periodic record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
        // Read before the pause, in whole seconds, because the pause record stores this same value
        // as htime.
        String position = String.valueOf(player(f).getCurrentPosition() / 1000);
        c.pause();
        assertTrue(records() >= 2);     // the start record and the pause record (and any 30 s one)
        // The last row is the pause record.
        LocalPosition last = rows().get(rows().size() - 1);
        assertEquals(position, last.getHtime());
        assertTrue("watched " + last.getPt(), Integer.parseInt(last.getPt()) >= 2);
        await(() -> position.equals(savedLastTime("1013")));    // the download's row keeps where it stopped
        assertEquals("0", serverLastTime("1013"));   // nothing sent yet

        network(android.net.ConnectivityManager.TYPE_WIFI);
        new AnalyticsManager().flushOfflineRecords();     // as the main screen does after a sign-in
        // Rows are deleted only once uploaded, so the count reaching 0 together with the server
        // position matching shows the upload happened.
        await(() -> records() == 0);
        assertEquals(position, serverLastTime("1013"));
    }

    private static String savedLastTime(String lessonId) {
        try {
            return ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance())
                    .findById(Chapter.class, lessonId).getLastTime();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static long records() {
        List<LocalPosition> rows = rows();
        // A null result is counted as 0 rows.
        return rows == null ? 0 : rows.size();
    }

    private static List<LocalPosition> rows() {
        try {
            // The filter is userId 10001, the id the signed-in demo account has.
            return DbUtils.create(CtoApplication.getInstance(), "analytics.db", 1, null)
                    .findAll(Selector.from(LocalPosition.class).where("userId", "=", "10001"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

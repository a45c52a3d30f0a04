package com.evvifen.enterprise.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.DownloadManager;
import com.evvifen.enterprise.foundation.log.AnalyticsManager;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** J22 (and J21's offline records): a finished download plays with no network. */
public class OfflinePlayTest extends PlayerTestBase {

    /** The download screen's play call: the local playlist is localized and plays with the stored key. */
    @Test
    public void downloadedChapterPlaysOfflineFromItsLocalPlaylist() throws Exception {
        signIn();
        Chapter chapter = downloaded("101", "1011");
        network(-1);

        PlayerActivity a = play(chapter).get();
        PlayerFragment f = playerFragment(a, R.id.player_container);
        await(() -> ready(f));
        assertEquals(300000, player(f).getDuration());
        String playlist = new String(Files.readAllBytes(playlist("101", "1011").toPath()), StandardCharsets.UTF_8);
        assertTrue(playlist, playlist.contains("#EXT-X-KEY:METHOD=AES-128\r\nseg0.ts") || playlist.contains("#EXT-X-KEY:METHOD=AES-128\r\n#EXTINF"));
        assertTrue(playlist, !playlist.contains("URI=") && playlist.contains("\r\nseg0.ts\r\n"));
    }

    /** Offline the record is kept as a LocalPosition row; flushOfflineRecords uploads it (saveStudyRecordOffline) and deletes it. */
    @Test
    public void offlineRecordsAreKeptThenFlushed() throws Exception {
        signIn();
        Chapter chapter = downloaded("101", "1013");
        network(-1);
        ActivityController<PlayerActivity> c = play(chapter);
        PlayerFragment f = playerFragment(c.get(), R.id.player_container);
        await(() -> ready(f));
        // the full-screen guide holds the first play until it is tapped
        view(f, R.id.player_first_guide_root).performClick();
        await(() -> ready(f) && player(f).getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
        String position = String.valueOf(player(f).getCurrentPosition() / 1000);
        c.pause();
        AnalyticsManager analytics = new AnalyticsManager();
        assertEquals(2, records());     // the start record and the pause record
        assertEquals("0", StudyRecordTest.serverLastTime("1013"));   // nothing sent yet

        network(android.net.ConnectivityManager.TYPE_WIFI);
        analytics.flushOfflineRecords();
        await(() -> records() == 0);
        assertEquals(position, StudyRecordTest.serverLastTime("1013"));
    }

    /** A download past its time_out_date (the course's learning-code expiry) does not open the player. */
    @Test
    public void expiredDownloadDoesNotPlay() throws Exception {
        signIn();
        Chapter chapter = downloaded("101", "1014");
        chapter.setTime_out_date(String.valueOf(System.currentTimeMillis() / 1000 - 60));
        network(-1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new PlayerPresenter(host).updateChapter(chapter, true);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.judge_learn_code_invalid), ShadowToast.getTextOfLatestToast());
    }

    /** What a finished download leaves: the playlist and segments in the chapter's folder, the key, a row in state 3. */
    private static Chapter downloaded(String courseId, String lessonId) throws Exception {
        JSONArray list = new JSONObject(api("do", "course", "m", "lessonList", "courseId", courseId, "userId", "10001"))
                .getJSONObject("result").getJSONArray("chapterList");
        Chapter chapter = null;
        for (int i = 0; i < list.length(); i++) {
            if (lessonId.equals(list.getJSONObject(i).getString("lessonId"))) {
                chapter = new Gson().fromJson(list.getJSONObject(i).toString(), Chapter.class);
            }
        }
        JSONObject link = new JSONObject(api("do", "video", "m", "video", "courseId", courseId, "videoId", lessonId,
                "userId", "10001")).getJSONObject("result");
        String lowUrl = link.getString("lowUrl");
        File dir = playlist(courseId, lessonId).getParentFile();
        dir.mkdirs();
        byte[] m3u8 = get(lowUrl);
        Files.write(new File(dir, "index.m3u8").toPath(), m3u8);
        for (String line : new String(m3u8, StandardCharsets.UTF_8).split("\n")) {
            if (line.endsWith(".ts")) {
                Files.write(new File(dir, line).toPath(), get(lowUrl.replace("index.m3u8", line)));
            }
        }
        CtoApplication.getInstance().getEncryptChapterPrefs().putKey(lessonId, link.getString("key"));
        chapter.setState(3);
        chapter.setUser_id("10001");
        chapter.setFileSavePath("");
        ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance()).saveOrUpdate(chapter);
        return chapter;
    }

    private static File playlist(String courseId, String lessonId) {
        return new File(DownloadManager.getCorrectPath(courseId, lessonId, ""), "index.m3u8");
    }

    /** The download screen's call for a finished chapter opens the player with what it starts. */
    private static ActivityController<PlayerActivity> play(Chapter chapter) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new PlayerPresenter(host).updateChapter(chapter, true);
        Intent in = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(PlayerActivity.class, in).setup();
    }

    private static long records() {
        try {
            return com.lidroid.xutils.DbUtils.create(CtoApplication.getInstance(), "analytics.db", 1, null)
                    .count(Selector.from(LocalPosition.class).where("userId", "=", "10001"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Prepares each player test with a restarted backend, Wi-Fi as the active network and a cleared
 * ChapterStore singleton, and after each test deletes the download rows it added. Tests build
 * screens through Robolectric and read the fake player through the fragment's ExoPlayerView.
 * downloaded() makes a finished download by hand: it fetches the playlist and its .ts segments
 * from the test server into the chapter's folder, stores the key, and saves a row. Every lessonId
 * it saves goes into the shared downloads list, which dropDownloads empties. api() and get() call
 * the server directly over HTTP, not through the app.
 */
package com.evvifen.enterprise.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;
import com.evvifen.enterprise.download.AddDownloadActivity;
import com.evvifen.enterprise.download.DownloadManager;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.views.ExoPlayerView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


/** Player tests: a fresh backend for every test (each may change records), the network and the steps they share. */
public abstract class PlayerTestBase extends ServerTestBase {

    @Before
    public void freshServer() throws Exception {
        restartServer();
        // Wi-Fi is the default for every test. A test that needs mobile data or no network calls
        // network() again after this.
        network(ConnectivityManager.TYPE_WIFI);
        // the chapter store an earlier test opened is not this test's: each test opens its own
        Field f = ChapterStore.class.getDeclaredField("instance");
        // setAccessible allows the write whatever the field's access is. If ChapterStore renames
        // the field, getDeclaredField throws NoSuchFieldException and every player test fails in
        // setup.
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, null);
    }

    /** The download database outlives a test (ChapterStore keeps it): the rows a test added go. */
    @After
    public void dropDownloads() throws Exception {
        // A lesson downloaded twice in one test appears twice in the list, so its delete runs
        // twice.
        for (String lessonId : downloads) {
            ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance())
                    .delete(Chapter.class, WhereBuilder.b("lessonId", "=", lessonId));
        }
        // The list is static and outlives this test instance, so it must be emptied here.
        downloads.clear();
    }

    /**
     * Static because the static downloaded() fills it. Only dropDownloads empties it, after each
     * test.
     */
    private static final List<String> downloads = new ArrayList<>();

    /** The active network: TYPE_WIFI or TYPE_MOBILE, or -1 for none. */
    protected static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type sets the active network to null, meaning no connection. Otherwise it is
        // a CONNECTED info of that type. No broadcast is sent, so only code that asks
        // ConnectivityManager sees the change.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static CoursePlayActivity openCourse(String courseId) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CoursePlayActivity.class)
                .putExtra(CoursePlayActivity.COURSE_ID_EXTRA, courseId);
        // setup() runs create, start, postCreate, resume and visible, so the fragments and their
        // views exist when this returns.
        return Robolectric.buildActivity(CoursePlayActivity.class, in).setup().get();
    }

    protected static PlayerFragment playerFragment(FragmentActivity a, int containerId) {
        // Returns null if the container holds no fragment. Throws ClassCastException if the
        // fragment there is of another class.
        return (PlayerFragment) a.getSupportFragmentManager().findFragmentById(containerId);
    }

    protected static View view(PlayerFragment f, int id) {
        // getView() is null until the fragment has created its view, so this throws before then.
        return f.getView().findViewById(id);
    }

    /** The player the screen shows (null when none is built). */
    protected static SimpleExoPlayer player(PlayerFragment f) {
        return ((ExoPlayerView) view(f, R.id.player_view)).getPlayer();
    }

    protected static boolean ready(PlayerFragment f) {
        SimpleExoPlayer p = player(f);
        // The null check comes first because no player exists until the fragment builds one.
        return p != null && p.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    /** What a finished download leaves: the playlist and segments in the chapter's folder, the key, a row in state 3. */
    protected static Chapter downloaded(String courseId, String lessonId) throws Exception {
        // Picks the chapter whose lessonId matches; if several match, the last one wins. If none
        // matches, chapter stays null and setState below throws NullPointerException.
        JSONArray list = new JSONObject(api("do", "course", "m", "lessonList", "courseId", courseId, "userId", "10001"))
                .getJSONObject("result").getJSONArray("chapterList");
        Chapter chapter = null;
        for (int i = 0; i < list.length(); i++) {
            if (lessonId.equals(list.getJSONObject(i).getString("lessonId"))) {
                chapter = new Gson().fromJson(list.getJSONObject(i).toString(), Chapter.class);
            }
        }
        // The video action's result supplies the playlist URL (lowUrl) and the key stored below.
        JSONObject link = new JSONObject(api("do", "video", "m", "video", "courseId", courseId, "videoId", lessonId,
                "userId", "10001")).getJSONObject("result");
        String lowUrl = link.getString("lowUrl");
        // The folder is the parent of playlist(), so the files land where
        // DownloadManager.getCorrectPath points for this chapter.
        File dir = playlist(courseId, lessonId).getParentFile();
        dir.mkdirs();
        byte[] m3u8 = get(lowUrl);
        Files.write(new File(dir, "index.m3u8").toPath(), m3u8);
        // Segment lines are names relative to the playlist. Each is fetched by putting its name in
        // place of index.m3u8 in lowUrl, e.g. .../v/index.m3u8 with line seg0.ts gives
        // .../v/seg0.ts.
        for (String line : new String(m3u8, StandardCharsets.UTF_8).split("\n")) {
            if (line.endsWith(".ts")) {
                Files.write(new File(dir, line).toPath(), get(lowUrl.replace("index.m3u8", line)));
            }
        }
        // The key is saved under the lessonId in the app's encrypted-chapter prefs.
        CtoApplication.getInstance().getEncryptChapterPrefs().putString(lessonId, link.getString("key"));
        chapter.setState(3);
        chapter.setUser_id("10001");
        chapter.setFileSavePath("");
        // saveOrUpdate replaces an existing row for the same chapter, so calling this twice does
        // not add a second row.
        ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance()).saveOrUpdate(chapter);
        // Recorded so that dropDownloads removes the row after the test.
        downloads.add(lessonId);
        return chapter;
    }

    protected static File playlist(String courseId, String lessonId) {
        return new File(DownloadManager.getCorrectPath(courseId, lessonId, ""), "index.m3u8");
    }

    /** The download screen opened at the chapters of its one downloaded course (the course row tapped). */
    protected static AddDownloadActivity downloadScreen() {
        AddDownloadActivity screen = Robolectric.buildActivity(AddDownloadActivity.class).setup().get();
        // The activity first lists courses; tapping the course row shows its chapters.
        tapFirstRow(screen, R.id.my_download_adapter_item_custom);
        return screen;
    }

    /** Taps the first chapter on the download screen; returns what that started, or null. */
    protected static Intent tapChapter(AddDownloadActivity screen) {
        tapFirstRow(screen, R.id.my_downloading_item_view);
        // getNextStartedActivity removes the intent it returns, so a second call without another
        // tap gives null.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** A finished chapter tapped on the download screen: the player it opens. */
    protected static ActivityController<PlayerActivity> play(AddDownloadActivity screen) {
        Intent in = tapChapter(screen);
        // If the tap started nothing, in is null and this line throws NullPointerException before
        // the assertion runs.
        assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
        // Returns the controller, not the activity, so a test can still pause or destroy the
        // player.
        return Robolectric.buildActivity(PlayerActivity.class, in).setup();
    }

    /** Taps the view id in the first row of the download screen's list once the row shows it. */
    private static void tapFirstRow(AddDownloadActivity screen, int viewId) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.download_recycler_view);
        // The wait ends only once the adapter has a row and that row contains viewId. rowView is
        // then looked up again for the click.
        await(() -> list.getAdapter().getItemCount() > 0 && rowView(list, 0, viewId) != null);
        rowView(list, 0, viewId).performClick();
    }

    /** The lastTime the server keeps for demo's chapter of course 101. */
    protected static String serverLastTime(String lessonId) {
        try {
            // The course id is always 101 here. Returns null when the lesson is not in the list.
            JSONArray list = new JSONObject(api("do", "course", "m", "lessonList", "courseId", "101", "userId", "10001"))
                    .getJSONObject("result").getJSONArray("chapterList");
            for (int i = 0; i < list.length(); i++) {
                if (lessonId.equals(list.getJSONObject(i).getString("lessonId"))) {
                    return list.getJSONObject(i).getString("lastTime");
                }
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions are wrapped in AssertionError, so callers such as await
            // conditions need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** A server action answered as the app's requests are: the reply's JSON text. */
    protected static String api(String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // Arguments alternate key and value, and only values are URL-encoded. E.g.
            // ("do","course","m","lessonList") gives do=course&m=lessonList. An odd count throws
            // ArrayIndexOutOfBoundsException.
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/api/app.php").openConnection();
        // With output enabled and a body written, HttpURLConnection sends a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A reply with status 400 or above makes getInputStream throw IOException.
        return new String(read(c.getInputStream()), StandardCharsets.UTF_8);
    }

    protected static byte[] get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The
            // try-with-resources closes the stream.
            for (int n; (n = i.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}

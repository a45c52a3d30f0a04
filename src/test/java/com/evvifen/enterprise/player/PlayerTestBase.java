package com.evvifen.enterprise.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.evvifen.enterprise.views.ExoPlayerView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.AppServer;

/** Player tests: a fresh backend for every test (each may change records), the network and the steps they share. */
public abstract class PlayerTestBase extends ServerTestBase {

    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = new AppServer(0).start();
        System.setProperty("app.server", server.getUrl());
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** The active network: TYPE_WIFI or TYPE_MOBILE, or -1 for none. */
    protected static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Signs in as demo (VIP, course 101 open, course 102 expired) on the sign-in screen. */
    protected static void signIn() {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_account_tv)).setText("demo");
        ((EditText) a.findViewById(R.id.login_password_tv)).setText("demo123");
        a.findViewById(R.id.login_btn).performClick();
        await(a::isFinishing);
    }

    protected static CoursePlayActivity openCourse(String courseId) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CoursePlayActivity.class)
                .putExtra(CoursePlayActivity.COURSE_ID_EXTRA, courseId);
        return Robolectric.buildActivity(CoursePlayActivity.class, in).setup().get();
    }

    protected static PlayerFragment playerFragment(FragmentActivity a, int containerId) {
        return (PlayerFragment) a.getSupportFragmentManager().findFragmentById(containerId);
    }

    protected static View view(PlayerFragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** The player the screen shows (null when none is built). */
    protected static SimpleExoPlayer player(PlayerFragment f) {
        return ((ExoPlayerView) view(f, R.id.player_view)).getPlayer();
    }

    protected static boolean ready(PlayerFragment f) {
        SimpleExoPlayer p = player(f);
        return p != null && p.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    /** A server action answered as the app's requests are: the reply's JSON text. */
    protected static String api(String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/api/app.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(read(c.getInputStream()), StandardCharsets.UTF_8);
    }

    protected static byte[] get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}

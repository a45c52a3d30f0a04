/*
 * Launches LoadingActivity in different states and checks which screen it opens and what it
 * stores. nextScreen waits for a started activity that has a component, skipping component-less
 * intents such as the system permission prompt, and ErrorLogTest uses it too. Setting up
 * GuideActivity alone marks the guide as seen, so tests that want the launch to skip the guide
 * build it first. The error paths redirect the app through the app.server system property, either
 * to a refused port or to a local HttpServer answering with failure JSON. They always restore it
 * in finally, so later tests reach the real server.
 */
package com.evvifen.enterprise.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.DownloadService;
import com.evvifen.enterprise.foundation.activities.GuideActivity;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.lidroid.xutils.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * LoadingActivity fetches the app key, then opens the guide, the sign-in screen, or MainActivity after a silent
 * sign-in; and the error paths the launch rests on (server down, key refused, "-3", phone-state prompt refused).
 */
public class LaunchTest extends ServerTestBase {

    @Before
    public void phoneStateAllowed() {
        // Granted before every test so the launch proceeds; the last test denies it again on
        // purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static LoadingActivity launch() {
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /** The next screen the activity starts (the system's permission prompt is not one). */
    public static Intent nextScreen(Activity from) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep what it polled. getNextStartedActivity
        // removes each intent it returns, so component-less intents polled here are dropped.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    private static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** A user who has seen the guide once and signed in as demo. */
    private static void storedUser() {
        Robolectric.buildActivity(GuideActivity.class).setup();
        signIn("demo", "demo123");
    }

    private static String headSignature() {
        return CtoApplication.getInstance().getEncryptSystemPrefs().getString("user_head_signature", null);
    }

    private static int freePort() throws Exception {
        // The port is bound and released at once, so nothing listens on it afterwards and
        // connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void freshInstallFetchesTheKeyAndOpensTheGuide() {
        LoadingActivity activity = launch();
        assertEquals(GuideActivity.class.getName(), screenOf(nextScreen(activity)));
        // The sign and system version are filled from the key answer.
        assertFalse(TextUtils.isEmpty(CtoApplication.getInstance().getSign()));
        assertFalse(TextUtils.isEmpty(CtoApplication.getInstance().getSysVer()));
    }

    @Test
    public void theDownloadServiceStartsAndInterruptedDownloadsArePaused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DbUtils db = ChapterStore.getInstance().getDbHelper(app);
        // The states 0, 1, 4 and 3 go to rows 1011 to 1014 in that order.
        int[] states = {0, 1, 4, 3};
        List<Chapter> rows = new ArrayList<>();
        for (int i = 0; i < states.length; i++) {
            Chapter c = new Chapter();
            c.setId(String.valueOf(1011 + i));
            c.setCourse_id("101");
            c.setState(states[i]);
            rows.add(c);
        }
        db.saveOrUpdateAll(rows);
        // the system creates the service the splash binds to
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(new Intent(app, DownloadService.class)));
        try {
            LoadingActivity activity = launch();
            // The launch also starts the service by startService, seen here as the next started
            // service.
            assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // downloading, waiting and failed rows are paused; a finished one stays finished
            await(() -> state(db, "1011") == 2 && state(db, "1012") == 2 && state(db, "1013") == 2);
            // Row 1014, saved with state 3, keeps it while the other three become 2.
            assertEquals(3, state(db, "1014"));
            nextScreen(activity);
        } finally {
            // Removes the four rows and destroys the service even when an assertion fails.
            db.deleteAll(rows);
            service.destroy();
        }
    }

    private static int state(DbUtils db, String lessonId) {
        try {
            return db.findById(Chapter.class, lessonId).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signedOutUserSignsInThenReachesMain() {
        // The guide is marked as seen with no user stored, so the launch goes to sign-in.
        Robolectric.buildActivity(GuideActivity.class).setup();
        LoadingActivity activity = launch();
        Intent signInIntent = nextScreen(activity);
        assertEquals(SignInActivity.class.getName(), screenOf(signInIntent));

        // Result code 33 and the intent from signIn stand in for the sign-in screen's answer.
        shadowOf(activity).receiveResult(signInIntent, 33, signIn(signInIntent, "demo", "demo123"));
        assertEquals(MainActivity.class.getName(), screenOf(nextScreen(activity)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedUserSignsInSilentlyAndReachesMain() {
        storedUser();
        // The signature before launch is kept; a changed one afterwards shows the silent sign-in
        // reached the server.
        String before = headSignature();
        LoadingActivity activity = launch();
        assertEquals(MainActivity.class.getName(), screenOf(nextScreen(activity)));
        // the silent sign-in went to the server with the stored account and password
        await(() -> !before.equals(headSignature()));
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
        assertEquals("demo", CtoApplication.getInstance().getUserInfo().getUserName());
    }

    @Test
    public void withTheServerDownTheLaunchGoesOnAndTheStoredUserStays() throws Exception {
        storedUser();
        String before = headSignature();
        System.setProperty("app.server", "http://127.0.0.1:" + freePort());
        try {
            LoadingActivity activity = launch();
            assertEquals(MainActivity.class.getName(), screenOf(nextScreen(activity)));
            // the silent sign-in fails (3 s at most); the stored user is restored and stays signed in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(before, headSignature());
            assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
            // The stored user's client id 10001 is kept after the failed sign-in.
            assertEquals("10001", CtoApplication.getInstance().getClientId());
        } finally {
            System.setProperty("app.server", server.getUrl());
        }
    }

    @Test
    public void aRefusedKeyAnswerStillOpensTheGuideWithoutASign() throws Exception {
        // a backend that refuses every request with its failure envelope
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets HTTP 200 with a JSON body whose success field is "1". The content length
        // is the byte length of the UTF-8 body, not its character count.
        refusing.createContext("/", ex -> {
            byte[] body = "{\"success\":\"1\",\"msg\":\"签名错误\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        System.setProperty("app.server", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            LoadingActivity activity = launch();
            assertEquals(GuideActivity.class.getName(), screenOf(nextScreen(activity)));
            // The refused key answer leaves the sign empty, yet the guide still opens.
            assertTrue(TextUtils.isEmpty(CtoApplication.getInstance().getSign()));
        } finally {
            System.setProperty("app.server", server.getUrl());
            // stop(0) closes the local server without waiting for open exchanges.
            refusing.stop(0);
        }
    }

    @Test
    public void aStoredUserTheServerNoLongerKnowsIsSignedOutAtTheFirstMinus3() throws Exception {
        // a user registers (SMS code) and is signed in automatically
        Robolectric.buildActivity(GuideActivity.class).setup();
        SignInActivity register = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The toolbar's right button switches the screen to registration; the idle lets that
        // switch finish.
        register.findViewById(R.id.toolbar_right_tv_common).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) register.findViewById(R.id.register_account_et)).setText("13900000077");
        ((EditText) register.findViewById(R.id.register_name_et)).setText("leaver");
        ((EditText) register.findViewById(R.id.register_password_et)).setText("abc123");
        ((CheckBox) register.findViewById(R.id.licence_check_box)).setChecked(true);
        TextView send = (TextView) register.findViewById(R.id.send_vcode_btn);
        send.performClick();
        // the code is sent: the button counts down
        await(() -> server.smsCode("13900000077") != null && send.getText().toString().contains("秒"));
        ((EditText) register.findViewById(R.id.common_vcode_tv)).setText(server.smsCode("13900000077"));
        register.findViewById(R.id.register_commit_btn).performClick();
        // Registration finishing the screen marks the automatic sign-in as done.
        await(register::isFinishing);
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());

        // the backend starts again from its data file: the account is gone
        restartServer();

        // the silent sign-in is refused, the stored user is restored and MainActivity opens
        LoadingActivity activity = launch();
        Intent mainIntent = nextScreen(activity);
        assertEquals(MainActivity.class.getName(), screenOf(mainIntent));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
        // the learn records answer "-3": the user is signed out
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(2).select();
        await(() -> !CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
        // Signing out also removes the stored password.
        assertNull(CtoApplication.getInstance().getEncryptSystemPrefs().getString("settingsPassword", null));
    }

    @Test
    public void refusingThePhoneStatePromptClosesTheSplash() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoadingActivity activity = launch();
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, prompt.requestedPermissions[0]);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Three seconds of looper time lets the splash run what it posts after the refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        // no screen of the app was opened (only the system's prompt)
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }
}

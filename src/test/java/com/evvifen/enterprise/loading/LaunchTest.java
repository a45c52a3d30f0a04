package com.evvifen.enterprise.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.foundation.activities.GuideActivity;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.personal.account.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** J1: LoadingActivity fetches the app key, then opens the guide, the sign-in screen, or MainActivity after a silent sign-in. */
public class LaunchTest extends ServerTestBase {

    @Before
    public void phoneStateAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static LoadingActivity launch() {
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /** The next screen the activity starts (the system's permission prompt is not one). */
    public static Intent nextScreen(Activity from) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    private static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Signs in on the sign-in screen as a user does; returns the result the screen hands back. */
    public static Intent signIn(Intent signInIntent, String account, String password) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) a.findViewById(R.id.login_account_tv)).setText(account);
        ((EditText) a.findViewById(R.id.login_password_tv)).setText(password);
        a.findViewById(R.id.login_btn).performClick();
        await(a::isFinishing);
        assertEquals(33, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /** A user who has seen the guide once and signed in as demo. */
    private static void storedUser() {
        Robolectric.buildActivity(GuideActivity.class).setup();
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "demo", "demo123");
    }

    private static String headSignature() {
        return CtoApplication.getInstance().getEncryptSystemPrefs().getPrefs().getString("user_head_signature", null);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void freshInstallFetchesTheKeyAndOpensTheGuide() {
        LoadingActivity activity = launch();
        assertEquals(GuideActivity.class.getName(), screenOf(nextScreen(activity)));
        assertFalse(TextUtils.isEmpty(CtoApplication.getInstance().getSign()));
        assertFalse(TextUtils.isEmpty(CtoApplication.getInstance().getSysVer()));
    }

    @Test
    public void signedOutUserSignsInThenReachesMain() {
        Robolectric.buildActivity(GuideActivity.class).setup();
        LoadingActivity activity = launch();
        Intent signInIntent = nextScreen(activity);
        assertEquals(SignInActivity.class.getName(), screenOf(signInIntent));

        shadowOf(activity).receiveResult(signInIntent, 33, signIn(signInIntent, "demo", "demo123"));
        assertEquals(MainActivity.class.getName(), screenOf(nextScreen(activity)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedUserSignsInSilentlyAndReachesMain() {
        storedUser();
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
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            assertEquals(before, headSignature());
            assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
            assertEquals("10001", CtoApplication.getInstance().getClientId());
        } finally {
            System.setProperty("app.server", server.getUrl());
        }
    }
}

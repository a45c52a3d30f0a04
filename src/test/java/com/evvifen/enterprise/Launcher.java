package com.evvifen.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evvifen.enterprise.loading.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import server.AppServer;

/**
 * The start command (README "Start"): mvn -q test -Dtest=Launcher. The host's part only: it starts the
 * replacement backend on a free port, points the app at it (app.server), brings up the manifest's
 * application and launcher activity under Robolectric, answers the phone-state prompt and taps what a user
 * taps, and prints each screen reached. Not named *Test, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer(0).start();
        System.setProperty("app.server", server.getUrl());
        say("backend " + server.getUrl());
        say("application " + RuntimeEnvironment.getApplication().getClass().getName());
        try {
            say("first launch (fresh install)");
            Activity loading = screen(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER));
            // the phone-state prompt: the user allows it
            ShadowActivity.PermissionsRequest prompt = shadowOf(loading).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
            say("  allowed " + String.join(", ", prompt.requestedPermissions));
            loading.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Activity guide = next(loading);
            // swipe to the last page and press "start"
            ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            guide.findViewById(R.id.btn_start).performClick();
            Intent signInIntent = shadowOf(guide).peekNextStartedActivityForResult().intent;
            Activity signIn = next(guide);
            ((EditText) signIn.findViewById(R.id.login_account_tv)).setText("demo");
            ((EditText) signIn.findViewById(R.id.login_password_tv)).setText("demo123");
            signIn.findViewById(R.id.login_btn).performClick();
            waitFor(signIn::isFinishing);
            say("  signed in as " + CtoApplication.getInstance().getUserInfo().getUserName());
            shadowOf(guide).receiveResult(signInIntent, shadowOf(signIn).getResultCode(),
                    shadowOf(signIn).getResultIntent());
            Activity main = next(guide);
            // back twice leaves the app
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            say("  back, back: " + (main.isFinishing() ? "left the app" : "still open"));

            say("second launch (stored user)");
            String signedInAt = headSignature();
            loading = screen(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER));
            next(loading);
            // renewed by every sign-in the server accepts
            waitFor(() -> !signedInAt.equals(headSignature()));
            say("  signed in silently as " + CtoApplication.getInstance().getUserInfo().getUserName());
        } finally {
            System.clearProperty("app.server");
            server.stop();
        }
    }

    private static String headSignature() {
        return CtoApplication.getInstance().getEncryptSystemPrefs().getString("user_head_signature", null);
    }

    private static void say(String line) {
        System.out.println("[launcher] " + line);
    }

    private static Activity screen(Class<? extends Activity> type, Intent intent) {
        say("screen " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits (the app's clock running) for the screen to start the next one, and brings that up. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        // the system's permission prompt is not one of the app's screens
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        return screen((Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName()), started[0]);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no next screen in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

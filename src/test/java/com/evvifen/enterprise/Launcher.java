/*
 * Starts a local backend, points the app at it through a system property, and drives the app from
 * its launcher activity to the next screen under Robolectric, printing each step. The server and
 * property are set before any activity starts. The finally block always clears them, even when the
 * run fails.
 */
package com.evvifen.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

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
 * application and launcher activity under Robolectric, answers the phone-state prompt and prints the screen
 * the app reaches. Not named *Test, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick any free port; getUrl reports the one chosen.
        AppServer server = new AppServer(0).start();
        // Set before any activity is built, so the app sees it from its first screen.
        System.setProperty("app.server", server.getUrl());
        say("backend " + server.getUrl());
        say("application " + RuntimeEnvironment.getApplication().getClass().getName());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity launcher = screen(launch);
            // the system's phone-state prompt: the user allows it
            ShadowActivity.PermissionsRequest prompt = shadowOf(launcher).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
            say("  allowed " + String.join(", ", prompt.requestedPermissions));
            // The launcher gets the same callback that a tap on Allow would give.
            launcher.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // the next screen the app opens (the system's permission prompt is not one)
            Intent next;
            // Waits at most 30 s of real time for the app to open its next screen.
            long end = System.currentTimeMillis() + 30000;
            // Intents with no component, such as the system's own prompts, are skipped.
            while ((next = shadowOf(launcher).getNextStartedActivity()) == null || next.getComponent() == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no next screen in time");
                }
                // Advances the main looper by 100 ms of simulated time so posted and delayed work
                // runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The short real sleep lets background threads, such as calls to the local server,
                // make progress.
                Thread.sleep(10);
            }
            screen(next);
        } finally {
            System.clearProperty("app.server");
            server.stop();
        }
    }

    private static void say(String line) {
        System.out.println("[launcher] " + line);
    }

    @SuppressWarnings("unchecked")
    private static Activity screen(Intent intent) throws Exception {
        say("screen " + intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its start-up code has run
        // before it is returned.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                intent).setup().get();
    }
}

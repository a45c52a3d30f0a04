/*
 * Gives every Robolectric test a running AppServer and helpers that drive the app and then wait
 * for it. The server starts once per test class, and its URL is published in the app.server system
 * property; restartServer can swap it in the middle of a class. Before each test a lifecycle
 * listener records how far each activity got, and after each test closeScreens walks those
 * activities back down to destroyed. awaitAnswers, built on await, is the single waiting point: it
 * polls until no HTTP calls, pool tasks or player loaders are in flight, running the main looper
 * as it goes.
 */
package com.evvifen.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.evvifen.enterprise.utils.http.HttpUtils;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** Starts the replacement backend (stubs/server) on a free loopback port and points the app's host setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * Static, so one server serves every test in a class; restartServer replaces it, so read it
     * through this field rather than keeping a copy of it.
     */
    protected static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The property is set only after start() has returned, so the URL published is that of the
        // started instance.
        server = new AppServer(0).start();
        System.setProperty("app.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so that a later test class never picks up the URL of this stopped server.
        System.clearProperty("app.server");
        server.stop();
    }

    /** The screens of this test not yet destroyed, with how far each got (1 created, 2 started, 3 resumed). */
    private final Map<Activity, Integer> screens = new LinkedHashMap<>();

    @Before
    public void trackScreens() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Each callback overwrites the level, so a screen that is resumed and then paused
            // drops from 3 back to 2; re-putting an existing key does not move it, so the map
            // keeps the order of first creation.
            @Override public void onActivityCreated(Activity a, Bundle b) { screens.put(a, 1); }
            @Override public void onActivityStarted(Activity a) { screens.put(a, 2); }
            @Override public void onActivityResumed(Activity a) { screens.put(a, 3); }
            @Override public void onActivityPaused(Activity a) { screens.put(a, 2); }
            @Override public void onActivityStopped(Activity a) { screens.put(a, 1); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { screens.remove(a); }
        });
    }

    /**
     * What a test started ends within it: the answers on their way are let in, its screens are closed (their
     * timers stop), and what closing them sent is let in, so none of it reaches the main looper of the next test.
     */
    @After
    public void closeScreens() {
        // Answers still on their way are let in first, so their callbacks run while the screens
        // are still alive.
        awaitAnswers();
        // A copy, because the destroy callback removes entries from screens while this loop runs;
        // iterating the map itself would throw ConcurrentModificationException.
        List<Activity> open = new ArrayList<>(screens.keySet());
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // Newest first, so a screen started from another is closed before the one that started it.
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity a = open.get(i);
            try {
                // Each check re-reads the level the previous call just updated: a resumed screen
                // (3) is paused to 2, then stopped to 1, then destroyed and removed. A screen that
                // was only created (1) goes straight to destroy, and getOrDefault gives 0 for a
                // screen that is already gone.
                if (screens.getOrDefault(a, 0) == 3) {
                    in.callActivityOnPause(a);
                }
                if (screens.getOrDefault(a, 0) == 2) {
                    in.callActivityOnStop(a);
                }
                if (screens.containsKey(a)) {
                    in.callActivityOnDestroy(a);
                }
            } catch (RuntimeException e) {
                // A screen that throws while closing is reported and skipped, so the remaining
                // screens are still closed.
                e.printStackTrace();
            }
        }
        // Closing can send requests or post work; this second wait lets that finish inside this
        // test.
        awaitAnswers();
    }

    /**
     * Waits until the app's requests, background tasks, downloads and player loads have all finished, and lets
     * what they posted to the main looper in.
     */
    protected static void awaitAnswers() {
        // Background work is polled first; idle() then runs whatever it posted to the main looper
        // that is already due.
        await(ServerTestBase::nothingInFlight);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the app's HTTP client and the download executor through their private static fields. A
     * null client counts as nothing in flight; otherwise the running and queued calls must add up
     * to 0. Both pools must be idle, and no live thread may have a name starting with
     * ExoPlayer:Loader.
     */
    private static boolean nothingInFlight() {
        try {
            Field f = HttpUtils.class.getDeclaredField("client");
            Field downloads = com.lidroid.xutils.HttpUtils.class.getDeclaredField("EXECUTOR");
            f.setAccessible(true);
            downloads.setAccessible(true);
            OkHttpClient client = (OkHttpClient) f.get(null);
            return (client == null || client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0)
                    && idle(ThreadPools.EXECUTOR) && idle((ThreadPoolExecutor) downloads.get(null))
                    && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("ExoPlayer:Loader"));
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once, instead of leaving await to spin
            // for 60 s.
            throw new AssertionError(e);
        }
    }

    private static boolean idle(ThreadPoolExecutor pool) {
        // Both checks are needed: a task handed to a busy pool waits in the queue and is not yet
        // counted as active.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the main looper (its clock moving on) until the condition holds, or fails after 60 s. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is in wall-clock time, because the looper's clock is simulated and only
        // moves when it is told to.
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked before any looper work, so a condition that already holds
        // returns without running the looper at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            // Each round moves the looper 100 ms and sleeps at least 10 ms of real time, so looper
            // time runs up to ten times faster than the wall clock, and delayed posts and timers
            // fire sooner than they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Gives the real background threads (HTTP calls, pools, player loaders) time to
                // make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts a new backend from its data file in place of the running one (for a test that changes what it holds). */
    protected static void restartServer() throws Exception {
        // The old server is stopped before the new one starts, and the new URL is published again
        // because it need not match the old one.
        server.stop();
        server = new AppServer(0).start();
        System.setProperty("app.server", server.getUrl());
    }

    /** Signs in on the sign-in screen (opened with this intent) as a user does; returns the result it hands back. */
    protected static Intent signIn(Intent signInIntent, String account, String password) {
        // setup() runs the screen through create, start and resume, so its views exist and can be
        // clicked.
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) a.findViewById(R.id.login_account_tv)).setText(account);
        ((EditText) a.findViewById(R.id.login_password_tv)).setText(password);
        a.findViewById(R.id.login_btn).performClick();
        // The sign-in answer arrives through the looper, which await keeps running until the
        // screen finishes itself.
        await(a::isFinishing);
        // The test requires result code 33; any other result code fails the sign-in here.
        assertEquals(33, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /** Signs in on the sign-in screen as a user does; returns the user handed back to the caller. */
    protected static UserInfoBean signIn(String account, String password) {
        // Unwraps the parcelable stored under user_info_bean in the returned result.
        return signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), account, password)
                .getParcelableExtra("user_info_bean");
    }

    /** The view id of a row, the list laid out so its rows exist. */
    protected static View rowView(RecyclerView list, int position, int viewId) {
        // An exact 480 by 4000 pixel measure and layout create view holders only for rows that fit
        // in 4000 pixels; a position further down has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /** Opens the main screen at one of its tabs (0 home, 1 my courses, 2 learn records, 3 settings); returns its fragment. */
    protected static <F extends Fragment> F tab(Class<F> type, int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(index).select();
        // Runs the work posted by the tab change, so the selected fragment is attached before the
        // search below.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment of the requested type is returned; if none is found, the test fails
        // with the type's simple name.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}

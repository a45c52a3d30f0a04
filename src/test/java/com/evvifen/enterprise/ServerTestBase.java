package com.evvifen.enterprise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.foundation.crypto.cipher.impl.KeyedDecryptCipher;
import com.evvifen.enterprise.foundation.encoding.Base64Util;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.utils.http.HttpUtils;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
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

    protected static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AppServer(0).start();
        System.setProperty("app.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("app.server");
        server.stop();
    }

    /** The screens of this test not yet destroyed, with how far each got (1 created, 2 started, 3 resumed). */
    private final Map<Activity, Integer> screens = new LinkedHashMap<>();

    @Before
    public void trackScreens() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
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
        awaitAnswers();
        List<Activity> open = new ArrayList<>(screens.keySet());
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity a = open.get(i);
            try {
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
                e.printStackTrace();
            }
        }
        awaitAnswers();
    }

    /**
     * Waits until the app's requests, background tasks, downloads and player loads have all finished, and lets
     * what they posted to the main looper in.
     */
    protected static void awaitAnswers() {
        await(ServerTestBase::nothingInFlight);
        shadowOf(Looper.getMainLooper()).idle();
    }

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
            throw new AssertionError(e);
        }
    }

    private static boolean idle(ThreadPoolExecutor pool) {
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the main looper (its clock moving on) until the condition holds, or fails after 60 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs a user in through the app's account service, with the fields scrambled as the sign-in screen does. */
    protected static void signInByService(String user, String pwd) {
        String nonce = String.valueOf(System.currentTimeMillis() / 1000);
        String account = new KeyedDecryptCipher().decrypt(Base64Util.encode(user), nonce, "LOGIN_SIGN_KEY", 2);
        String password = new KeyedDecryptCipher().decrypt(pwd, nonce, "LOGIN_SIGN_KEY", 2);
        final boolean[] done = {false};
        new AccountServiceImpl().login(account, password, null, nonce, false, new Callbacks.Callback<UserInfoBean>() {
            @Override
            public void onSuccess(UserInfoBean result) {
                done[0] = true;
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                throw new AssertionError("sign-in failed: " + errorCode + " " + errorMsg);
            }
        });
        await(() -> done[0]);
    }
}

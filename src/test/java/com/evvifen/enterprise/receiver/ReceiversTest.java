/*
 * Checks that a connectivity broadcast makes the app fetch its sign, which is empty before. Then
 * checks that each monitor and the download broadcaster turn their broadcasts into listener calls
 * in a fixed order and go quiet once unregistered. This network() helper sets a DISCONNECTED Wi-Fi
 * info rather than null for "none". It also broadcasts CONNECTIVITY_ACTION and drains the main
 * looper, so receivers have run when it returns. Every listener appends to one list, and the
 * expected list fixes both the order and the code each monitor reports.
 */
package com.evvifen.enterprise.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.course.chapter.Chapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The manifest's connectivity receiver refetches the app key; the monitors deliver to their listeners. */
public class ReceiversTest extends ServerTestBase {

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type gives a DISCONNECTED Wi-Fi info, not null, so receivers that read the
        // active network still get an object.
        NetworkInfo info = type < 0
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery. Idling the main looper runs the receivers before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangeRefetchesTheAppKey() {
        // Precondition: the sign starts empty, so a non-empty sign later shows the refetch
        // happened.
        assertTrue(TextUtils.isEmpty(CtoApplication.getInstance().getSign()));
        network(ConnectivityManager.TYPE_WIFI);
        await(() -> !TextUtils.isEmpty(CtoApplication.getInstance().getSign()));
    }

    @Test
    public void monitorsDeliverToTheirListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();

        ConnectivityMonitor.ConnectStateListener connectivity = type -> heard.add("net " + type);
        ConnectivityMonitor.getInstance().register();
        ConnectivityMonitor.getInstance().addListener(connectivity);
        MediaMountMonitor.MediaStateListener media = state -> heard.add("media " + state);
        MediaMountMonitor.getInstance().register();
        MediaMountMonitor.getInstance().addListener(media);
        // Sent before BatteryMonitor exists, so start() can read this sticky state at once:
        // charging, level 45 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        BatteryMonitor battery = new BatteryMonitor(app,
                (charging, level, scale) -> heard.add("battery " + charging + " " + level + "/" + scale));
        ScreenStateMonitor screen = new ScreenStateMonitor(app, code -> heard.add("screen " + code));
        Chapter chapter = new Chapter();
        chapter.setId("1011");
        DownloadEventBroadcaster downloads = new DownloadEventBroadcaster(new DownloadEventBroadcaster.DownloadEventListener() {
            @Override
            public void onProgressUpdate(Chapter c) {
                heard.add("progress " + c.getId());
            }

            @Override
            public void onSuccess(Chapter c) {
                heard.add("done " + c.getId());
            }

            @Override
            public void onFullUpdate() {
                heard.add("full");
            }
        }, app);
        // The connectivity and media monitors are singletons. The finally block removes listeners
        // and unregisters even when a step throws, so later tests get no extra calls.
        try {
            // According to the expected list, mobile is reported as 2, no network as 1 and Wi-Fi
            // as 3, in that order.
            network(ConnectivityManager.TYPE_MOBILE);
            network(-1);
            network(ConnectivityManager.TYPE_WIFI);
            // According to the expected list, eject is reported as media 1 and mounted as media 2.
            send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/sdcard1")));
            send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
            // the sticky battery state reaches the listener at once
            battery.start();
            // Checked right after start(), before the looper runs, so the entry comes from the
            // sticky state and not from a later delivery.
            assertEquals("battery true 45/100", heard.get(heard.size() - 1));
            shadowOf(Looper.getMainLooper()).idle();
            // Idling may deliver the battery broadcast again. Every battery entry is removed so
            // the final list does not depend on how many arrived.
            heard.removeIf(h -> h.startsWith("battery"));
            screen.register(true, true, true);
            // According to the expected list, screen off is reported as -1 and user present as 2.
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            send(new Intent(Intent.ACTION_USER_PRESENT));
            downloads.register();
            LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
            // sendBroadcastSync delivers at once, so no idle is needed. Both intents carry the
            // same chapter, id 1011.
            local.sendBroadcastSync(new Intent(DownloadEventBroadcaster.ACTION_PROGRESS_UPDATE).putExtra("chapter_data", chapter));
            local.sendBroadcastSync(new Intent(DownloadEventBroadcaster.ACTION_SUCCESS).putExtra("chapter_data", chapter));
            local.sendBroadcastSync(new Intent(DownloadEventBroadcaster.ACTION_FULL_UPDATE));
        } finally {
            ConnectivityMonitor.getInstance().removeListener(connectivity);
            ConnectivityMonitor.getInstance().unregister();
            MediaMountMonitor.getInstance().removeListener(media);
            MediaMountMonitor.getInstance().unregister();
            battery.stop();
            screen.unregister();
            downloads.unregister();
        }
        // The comparison is exact, so a missing, extra or reordered report fails the test.
        assertEquals(Arrays.asList("net 2", "net 1", "net 3", "media 1", "media 2",
                "screen -1", "screen 2", "progress 1011", "done 1011", "full"), heard);
        // unregistered: nothing more is heard
        network(ConnectivityManager.TYPE_MOBILE);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // Still 10 entries: neither the network change nor SCREEN_ON reached a listener after
        // unregistering.
        assertEquals(10, heard.size());
    }
}

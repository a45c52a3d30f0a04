/*
 * When a network is available, a connectivity broadcast triggers an app key request through
 * AppKeyLoader. Broadcasts that arrive within 5 seconds of the previous available-network
 * broadcast are skipped, using a timestamp stored on the application instance.
 */
package com.evvifen.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.loading.AppKeyLoader;
import com.evvifen.enterprise.utils.SystemUtils;

public final class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!SystemUtils.isNetworkAvailable(context)) {
                return;
            }
            long now = System.currentTimeMillis();
            CtoApplication instance = CtoApplication.getInstance();
            long latest = instance.getTimestamp();
            if (latest == 0L) {
                instance.setTimestamp(now);
            } else {
                // The timestamp is refreshed even when a broadcast is skipped. With broadcasts at
                // T, T+3000 and T+6000 ms, only the one at T sends a request, because each gap is
                // 3000 ms.
                if (now - latest < 5000L) {
                    instance.setTimestamp(now);
                    return;
                }
                instance.setTimestamp(now);
            }
            AppKeyLoader loader = new AppKeyLoader(null);
            loader.requestAppKey();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}

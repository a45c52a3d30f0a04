/*
 * Reports charging state and battery level to one listener. start registers a receiver for
 * battery-changed broadcasts and feeds it the sticky intent that registerReceiver returns, so the
 * listener gets a current reading at once instead of waiting for the next change. stop unregisters
 * the receiver. Exceptions from either method are printed and not rethrown.
 */
package com.evvifen.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryMonitor {

    public interface BatteryListener {
        void onBatteryChange(boolean isCharging, int level, int scale);
    }

    private final Context context;
    private final BatteryListener listener;
    private final BroadcastReceiver batteryReceiver;

    public BatteryMonitor(Context context, BatteryListener listener) {
        this.context = context;
        this.listener = listener;
        batteryReceiver = new BatteryStateReceiver();
    }

    public void start() {
        try {
            if (context != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.BATTERY_CHANGED");
                // The returned sticky intent holds the latest battery state, or null if there is
                // none yet.
                Intent batteryChangedIntent = context.registerReceiver(batteryReceiver, filter);
                if (batteryChangedIntent != null) {
                    batteryReceiver.onReceive(context, batteryChangedIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            // Calling stop without a prior start makes Android throw IllegalArgumentException,
            // which is caught and printed here.
            context.unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final class BatteryStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent batteryIntent) {
            try {
                // Missing extras read as -1. Level and scale are passed raw, so level 45 with
                // scale 100 means 45 percent; a full battery also counts as charging.
                int status = batteryIntent.getIntExtra("status", -1);
                int level = batteryIntent.getIntExtra("level", -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                int scale = batteryIntent.getIntExtra("scale", -1);
                if (listener != null) {
                    listener.onBatteryChange(isCharging, level, scale);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Forwards screen-on, screen-off and user-present broadcasts to one listener as STATE_ON,
 * STATE_OFF or STATE_USER_PRESENT. The flags passed to register choose which of the three actions
 * to subscribe to. The receiver is created only inside register, so calling unregister before
 * register does nothing.
 */
package com.evvifen.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ScreenStateMonitor {

    public interface ScreenStateListener {
        /**
         * Values are -1 for off, 1 for on and 2 for user present; listeners compare against these
         * constants.
         */
        int STATE_OFF = -1;
        int STATE_ON = 1;
        int STATE_USER_PRESENT = 2;

        void onScreenStateChange(int code);
    }

    private final Context context;
    private final ScreenStateListener listener;
    private BroadcastReceiver screenReceiver;

    public ScreenStateMonitor(Context context, ScreenStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * If all three flags are false, the filter has no actions and the receiver never fires.
     */
    public void register(boolean onAction, boolean offAction, boolean presentAction) {
        try {
            if (context != null) {
                IntentFilter screenFilter = new IntentFilter();
                if (onAction) {
                    screenFilter.addAction("android.intent.action.SCREEN_ON");
                }
                if (offAction) {
                    screenFilter.addAction("android.intent.action.SCREEN_OFF");
                }
                if (presentAction) {
                    screenFilter.addAction("android.intent.action.USER_PRESENT");
                }
                screenReceiver = new ScreenStateReceiver();
                context.registerReceiver(screenReceiver, screenFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister() {
        try {
            if (screenReceiver != null) {
                // The field is not cleared afterwards, so a second unregister reaches Android
                // again and its exception is printed.
                context.unregisterReceiver(screenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null listener drops every event, although the receiver stays registered.
            if (listener != null) {
                // Any other action is ignored.
                if ("android.intent.action.SCREEN_ON".equals(intent.getAction()))
                    listener.onScreenStateChange(ScreenStateListener.STATE_ON);
                else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction()))
                    listener.onScreenStateChange(ScreenStateListener.STATE_OFF);
                else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                    listener.onScreenStateChange(ScreenStateListener.STATE_USER_PRESENT);
                }

            }
        }
    }

}

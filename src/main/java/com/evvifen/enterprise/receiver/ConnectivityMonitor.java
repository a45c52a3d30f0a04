/*
 * Process-wide singleton that relays connectivity-change broadcasts to its listeners as one of
 * three state codes. register attaches the receiver to the application context, and listeners hear
 * nothing until it is called. On each broadcast, every non-null listener gets STATE_WIFI,
 * STATE_MOBILE or STATE_DISCONNECTED. The code comes from SystemUtils checks made at delivery
 * time, not from the intent's contents.
 */
package com.evvifen.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.utils.SystemUtils;

import java.util.ArrayList;

public final class ConnectivityMonitor {

    private final ArrayList<ConnectStateListener> listeners;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ConnectivityMonitor instance;

    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_MOBILE = 2;
    public static final int STATE_WIFI = 3;

    private final BroadcastReceiver connectivityReceiver;

    private ConnectivityMonitor() {
        listeners = new ArrayList<ConnectStateListener>(5);
        connectivityReceiver = new ConnectivityReceiver();
    }

    public static ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    public void register() {
        try {
            // Without an application instance, register does nothing and reports nothing.
            if (CtoApplication.getInstance() != null) {
                IntentFilter connectivityFilter = new IntentFilter();
                connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                CtoApplication.getInstance().registerReceiver(connectivityReceiver, connectivityFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister() {
        try {
            CtoApplication.getInstance().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates are allowed, so a listener added twice gets each event twice. removeListener
     * drops one occurrence per call.
     */
    public void addListener(ConnectStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectStateListener listener) {
        listeners.remove(listener);
    }

    public interface ConnectStateListener {
        void onConnectStateChange(int type);
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent connectivityIntent) {
            // The network checks run again for each listener inside the loop, rather than once per
            // broadcast.
            for (ConnectStateListener listener : listeners) {
                if (listener != null) {
                    if (SystemUtils.isNetworkAvailable(context)) {
                        if (SystemUtils.isWifiConnected(context)) {
                            listener.onConnectStateChange(STATE_WIFI);
                        } else {
                            listener.onConnectStateChange(STATE_MOBILE);
                        }
                    } else {
                        listener.onConnectStateChange(STATE_DISCONNECTED);
                    }
                }
            }
        }
    }
}

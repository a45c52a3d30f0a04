/*
 * Singleton that watches storage mount and eject broadcasts, refreshes the StorageUtils storage
 * state on each one, and then tells listeners STATE_EJECTED or STATE_MOUNTED. The receiver clears
 * StorageUtils.paths, reinitializes StorageUtils, logs the external files dirs on KitKat and
 * later, and ensures the app's save directory exists. All of this happens before listeners are
 * notified, so they see the refreshed state.
 */
package com.evvifen.enterprise.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.utils.Logger;
import com.evvifen.enterprise.utils.file.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public final class MediaMountMonitor {

    public static final int STATE_EJECTED = 1;
    public static final int STATE_MOUNTED = 2;

    private static MediaMountMonitor instance;

    /**
     * Null listeners are never added, so the dispatch loop can call each entry without checking.
     */
    private final ArrayList<MediaStateListener> listeners;
    private final BroadcastReceiver mountReceiver;

    private MediaMountMonitor() {
        listeners = new ArrayList<MediaStateListener>(5);
        mountReceiver = new MediaReceiver();
    }

    public static MediaMountMonitor getInstance() {
        if (instance == null) {
            instance = new MediaMountMonitor();
        }
        return instance;
    }

    public void addListener(MediaStateListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public void removeListener(MediaStateListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    public void register() {
        // Unlike unregister, register does not catch exceptions from registerReceiver.
        if (CtoApplication.getInstance() != null) {
            IntentFilter mountFilter = new IntentFilter();
            mountFilter.addAction("android.intent.action.MEDIA_EJECT");
            mountFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            // Media broadcasts carry a file: URI, and a filter with no data scheme would not match
            // them.
            mountFilter.addDataScheme("file");
            CtoApplication.getInstance().registerReceiver(mountReceiver, mountFilter);
        }
    }

    public void unregister() {
        try {
            CtoApplication.getInstance().unregisterReceiver(mountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshStorage(Context context) {
        try {
            StorageUtils.init(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                logExternalDirs(context);
            }

            try {
                if (StorageUtils.isExternalMounted()) {
                    String pkgName = context.getPackageName();
                    // With external path "/storage/emulated/0" and package "p", the directory is
                    // "/storage/emulated/0/Android/data/p/" followed by a fixed subfolder.
                    String savePath = new StringBuilder()
                            .append(StorageUtils.getExternalPath())
                            .append("/Android/data/").append(pkgName)
                            .append("/edu_51cto/").toString();
                    StorageUtils.makeDirs(savePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void logExternalDirs(Context context) {
        try {
            File[] dirs = context.getExternalFilesDirs(null);
            for (File dir : dirs) {
                Logger.info("dirs:" + dir.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MediaStateListener {
        void onMediaState(int state);
    }

    private final class MediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent mediaIntent) {
            String action = mediaIntent.getAction();
            // The cached paths are cleared for any delivered action, before the action is checked.
            StorageUtils.paths = null;
            if ("android.intent.action.MEDIA_MOUNTED".equals(action) || "android.intent.action.MEDIA_EJECT".equals(action)) {
                refreshStorage(CtoApplication.getInstance());
            }
            for (MediaStateListener listener : listeners) {
                // Each listener gets its own try block, so one that throws does not stop the rest
                // from being notified.
                try {
                    if ("android.intent.action.MEDIA_EJECT".equals(action)) {
                        listener.onMediaState(STATE_EJECTED);
                    } else if ("android.intent.action.MEDIA_MOUNTED".equals(action)) {
                        listener.onMediaState(STATE_MOUNTED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

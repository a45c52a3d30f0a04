/*
 * Listens through LocalBroadcastManager for three in-process download actions and forwards each
 * one to a DownloadEventListener. Progress and success intents carry a Chapter parcelable under
 * "chapter_data"; the full-update intent carries nothing. register and unregister pass their
 * exceptions to the caller. The receiver itself swallows every exception raised while dispatching.
 */
package com.evvifen.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evvifen.enterprise.course.chapter.Chapter;

public class DownloadEventBroadcaster {

    public interface DownloadEventListener {
        void onProgressUpdate(Chapter chapter);
        void onSuccess(Chapter chapter);
        void onFullUpdate();
    }

    /**
     * The same literals appear in register and in the receiver's switch, so renaming an action
     * means changing all three places.
     */
    public static final String ACTION_PROGRESS_UPDATE = "download_progress_update";
    public static final String ACTION_FULL_UPDATE = "download_full_update";
    public static final String ACTION_SUCCESS = "download_success";
    private final DownloadEventListener listener;
    private final Context context;
    private final BroadcastReceiver downloadReceiver;

    public DownloadEventBroadcaster(DownloadEventListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        downloadReceiver = new DownloadEventReceiver();
    }

    public void register() throws Exception {
        if (context != null) {
            IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction("download_progress_update");
            downloadFilter.addAction("download_full_update");
            downloadFilter.addAction("download_success");
            // Local broadcasts reach only receivers in this process, so the sender must also post
            // through LocalBroadcastManager.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(downloadReceiver, downloadFilter);
        }
    }

    public void unregister() throws Exception {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(downloadReceiver);
    }

    private final class DownloadEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent downloadIntent) {
            try {
                if (listener == null) {
                    return;
                }
                String action = downloadIntent.getAction();
                // A null action throws inside the string switch and is swallowed; an unknown
                // action matches no case and calls nothing.
                switch (action) {
                    case "download_progress_update":
                        // A missing extra yields null, which is passed to the listener unchanged.
                        Chapter progressChapter = downloadIntent.getParcelableExtra("chapter_data");
                        listener.onProgressUpdate(progressChapter);
                        break;
                    case "download_full_update":
                        listener.onFullUpdate();
                        break;
                    case "download_success":
                        Chapter successChapter = downloadIntent.getParcelableExtra("chapter_data");
                        listener.onSuccess(successChapter);
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    }

}

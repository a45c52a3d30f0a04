/*
 * Declares the tracker that reports study positions, sends records kept offline and uploads error
 * logs.
 */
package com.evvifen.enterprise.foundation.log;

import android.content.Context;

public interface AnalyticsContract {

    interface Tracker {

        void track(Context context, String courseId, String videoId, String dt, String htime, String pt, String uuid, boolean isActivity);

        void flushOfflineRecords();

        void uploadErrorLogs();
    }
}

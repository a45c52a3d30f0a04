/*
 * Reports video study positions and error logs. When the network is up, track sends a position
 * straight to AnalyticsUploader; otherwise it saves the position as a LocalPosition in a local
 * database. flushOfflineRecords later sends the current user's saved rows in batches on the shared
 * executor, deleting each batch once the server accepts it. uploadErrorLogs sends the download and
 * request logs from LogWriterManager and deletes each one only after its own upload succeeds.
 */
package com.evvifen.enterprise.foundation.log;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.evvifen.enterprise.BusinessCallback;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.player.LocalPosition;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.Logger;
import com.evvifen.enterprise.utils.SystemUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;
import java.util.TreeMap;

public class AnalyticsManager implements AnalyticsContract.Tracker {

    private final AnalyticsUploader uploader = new AnalyticsUploader();
    private DbUtils database;
    /**
     * Stays null with the no-argument constructor, and in that case online upload results are
     * dropped.
     */
    private BusinessCallback<String> callback;

    public AnalyticsManager() {}

    public AnalyticsManager(BusinessCallback<String> businessCallback) {
        this.callback = businessCallback;
    }

    @Override
    public void track(Context context, String courseId, String videoId, String dt, String htime, String pt, String uuid, boolean isActivity) {
        // If the online upload fails, the position is only reported to the callback and is not
        // saved for later.
        if (SystemUtils.isNetworkAvailable(context)) {
            uploader.uploadStudyRecord(Constant.getUserId(), courseId, videoId, dt, htime, pt, uuid, isActivity, new Callbacks.Callback<String>() {
                @Override
                public void onSuccess(String s) {
                    if (callback != null) {
                        callback.onBusinessSuccess(s);
                    }
                }

                @Override
                public void onFailure(String error, String msg) {
                    if (callback != null) {
                        callback.onBusinessFailed(error, msg);
                    }
                }
            });
        } else {
            ensureDatabase();
            LocalPosition position = new LocalPosition();
            position.setDt(dt);
            position.setHtime(htime);
            position.setPt(pt);
            position.setVideoId(videoId);
            position.setUuid(uuid);
            // The log time is in seconds. courseId and isActivity are not stored, so offline rows
            // keep only the fields set here.
            position.setlogTime(String.valueOf(System.currentTimeMillis() / 1000));
            position.setUserId(Constant.getUserId());
            try {
                database.save(position);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    private void ensureDatabase() {
        if (database == null) {
            // The database is opened on first need and reused afterwards.
            database = DbUtils.create(CtoApplication.getInstance(), "analytics.db", 1, null);
        }
    }

    @Override
    public void flushOfflineRecords() {
        ensureDatabase();
        try {
            long count = database.count(
                    Selector.from(LocalPosition.class).where("userId", "=", Constant.getUserId()));
            // A count of zero skips scheduling. If counting throws, the error is printed and the
            // upload is scheduled anyway.
            if (count == 0) {
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The upload runs on ThreadPools.EXECUTOR, because uploadPendingRecords makes blocking
        // network calls and sleeps.
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadPendingRecords();
                } catch (DbException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @WorkerThread
    private void uploadPendingRecords() throws DbException, InterruptedException {
        // Reads at most 300 rows for the current user per batch.
        List<LocalPosition> records = database.findAll(
                Selector.from(LocalPosition.class).where("userId", "=", Constant.getUserId()).limit(300)
        );
        if (records != null && records.size() > 0) {
            // 上传成功后删除已上传的记录，继续处理下一批
            String pointInfoList = new Gson().toJson(records);
            boolean isSuccess = uploader.uploadOfflineRecord(pointInfoList);
            if (isSuccess) {
                // Deleting happens only after the server reports success, so a failed batch stays
                // for the next flush. For example, 650 rows go up as 300, 300 and 50, with a
                // one-second pause after each; the next query then returns none, and the recursion
                // ends.
                database.deleteAll(records);
                Thread.sleep(1000);
                uploadPendingRecords();
            }
        }
    }

    @Override
    public void uploadErrorLogs() {
        // A log reading error is printed and leaves the log null, which skips that upload.
        String log = null;
        try {
            log = LogWriterManager.getInstance().readErrorLogs(LogWriterManager.LogType.DOWNLOAD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(log)) {
            TreeMap<String, String> params = buildErrorLogParams();
            params.put("log", log);
            uploader.uploadLog(params, new Callbacks.Callback<String>() {
                @Override
                public void onSuccess(String data) {
                    // The download log is deleted only once its upload succeeds; on failure it
                    // stays for the next call.
                    LogWriterManager.getInstance().deleteLogs(LogWriterManager.LogType.DOWNLOAD);
                    Logger.error(data);
                }

                @Override
                public void onFailure(String error, String msg) {
                    Logger.error(error);
                }
            });
        }

        // The request log is handled independently of the download log, so both uploads may be in
        // flight at once.
        String requestLog = null;
        try {
            requestLog = LogWriterManager.getInstance().readErrorLogs(LogWriterManager.LogType.REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(requestLog)) {
            TreeMap<String, String> params = buildErrorLogParams();
            params.put("log", requestLog);
            uploader.uploadLog(params, new Callbacks.Callback<String>() {
                @Override
                public void onSuccess(String data) {
                    LogWriterManager.getInstance().deleteLogs(LogWriterManager.LogType.REQUEST);
                }

                @Override
                public void onFailure(String error, String msg) {
                    Logger.error(error);
                }
            });
        }
    }

    private TreeMap<String, String> buildErrorLogParams() {
        // Selects the errorlogs method; uploadLog adds the common parameters.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "other");
        params.put("m", "errorlogs");
        return params;
    }
}

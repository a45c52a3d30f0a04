/*
 * Runs the background video-chapter download engine as a sticky Android service. Requests come in
 * through MyBinder calls and through broadcasts from the player, settings, main tab, connectivity,
 * screen and storage events, and each one goes through download. That call either starts the
 * chapter or parks it in the waiting list of the DownloadQueue singleton. Starting a chapter
 * fetches its playlist through DownloadManager or MyAsyncTask, and the outcome returns as local
 * broadcasts to ProgressCastReceiver, which records it and pulls the next waiting chapter. Chapter
 * state is mirrored in the DbUtils table and in DownloadQueue, while notification work is posted
 * through MyHandler.
 */
package com.evvifen.enterprise.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.log.LogWriterManager;
import com.evvifen.enterprise.loading.LoadingActivity;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.sobot.chat.SobotApi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds one DbUtils handle, the notification manager and notifier, the wake and Wi-Fi locks, the
 * binder and four receivers. The receivers are registered on the first onStartCommand and
 * unregistered in onDestroy.
 */
@Keep
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Sent with a Chapter parcelable under "chapter_data"; DownloadServiceReceiver hands it to
     * downloadFromPlayer, which stores and queues the chapter.
     */
    public final static String ACTION_DOWNLOAD_FROM_PLAYER_VIDEO = "cto51.enterprise.action_download_from_player_video";

    public final static int MAX_DONWLOAD_ADDING_COUNT = 50;
    /**
     * Boolean extra on ACTION_STOP_FROM_MAIN_TAB: true switches the service to background mode
     * with a notification, false stops the service.
     */
    public final static String KEY_RUNNING_BACKGROUND_FROM_MAINTAB = "key_running_background_from_maintab";
    // 广播接收到退出程序的action
    public static final String ACTION_STOP_FROM_SETTING = "cto51.enterprise.action_stop_from_setting";
    /**
     * Handled by DownloadServiceReceiver, which reads KEY_RUNNING_BACKGROUND_FROM_MAINTAB to
     * choose between background mode and stopSelf.
     */
    public static final String ACTION_STOP_FROM_MAIN_TAB = "cto51.enterprise.action_stop_from_main_tab";
    /**
     * Bundle keys written by buildMessage and read back by the three handler-side notification
     * methods, so writer and readers must use the same constants.
     */
    private static final String KEY_CHAPTER_NAME_OF_MSG = "key_chapter_name";
    private static final String KEY_CHAPTER_ID_OF_MSG = "key_chapter_id";
    private static final String KEY_CHAPTER_COURSE_NAME_OF_MSG = "key_chapter_course_name";
    private static final String KEY_CHAPTER_COURSE_ID_OF_MSG = "key_chapter_course_id";
    /**
     * Message what codes for the notification messages. MyHandler switches over these together
     * with DownloadManager's codes in one switch, so all of them must be distinct compile-time
     * constants.
     */
    private static final int UPDATE_NOTIFICATION_MSG = 48;
    private static final int CHANGE_NOTIFICATION_STATE_MSG = 40;
    private static final int SHOW_NOTIFICATION_MSG = 41;
    private static final String KEY_CHAPTER_STATE_OF_MSG = "key_chapter_state";
    private static final String KEY_PROGRESS_OF_MSG = "key_progress";
    /**
     * Partial wake lock, created lazily in keepCpuRun and then reused. It is released when no
     * chapter is waiting, when all downloads are stopped, and in onDestroy.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Created lazily in keepWifiAlive and released on the same paths as wakeLock.
     */
    private WifiManager.WifiLock wifiLock;
    // 通知点击时的广播匹配标识action
    public static final String ACTION_CLICK_NOTIFICATION_BUTTON = "cto51.enterprise.action_click_notification_button";
    // 只接收持有此签名级权限（即本应用）发出的广播
    private static final String BROADCAST_PERMISSION = "com.evvifen.enterprise.permission.DOWNLOAD_BROADCAST";
    /**
     * Set only through MyBinder.setBackgroundRuning. While true, progress and state changes go to
     * the notifier; while false, progress goes to in-app broadcasts.
     */
    private boolean isBackgroundRun = false;
    /**
     * Created by initHandler from every lifecycle entry point, passed to
     * DownloadManager.getM3U8Link for playlist replies, and nulled in onDestroy so that later
     * senders see null and skip posting.
     */
    private MyHandler mHander;
    /**
     * Recreated on each onStartCommand and onBind. The receivers call multiStop and multiResume on
     * it, so onStartCommand assigns it before registering any receiver.
     */
    private MyBinder mBinder;
    private ProgressCastReceiver mDownloadProgressReceiver;
    private DownloadServiceReceiver mDownloadServiceReceiver;
    private StorageMountReceiver mMStorageReceiver;
    private DbUtils dbUtils;
    private NotificationManager mNotificationManager;
    private NotifyButtonReceiver mNotifyButtonReceiver;
    /**
     * Draws the per-chapter notifications; it is built from mNotificationManager, so the manager
     * must be obtained first.
     */
    private DownloadNotifier mBackgroundNotifier;

    @Override
    public void onCreate() {
        super.onCreate();
        initHandler();
        dbUtils = ChapterStore.getInstance().getDbHelper(this);
        dbUtils.configAllowTransaction(true);
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (mBackgroundNotifier == null) {
            mBackgroundNotifier = new DownloadNotifier(mNotificationManager, getApplicationContext());
        }
    }

    /**
     * Idempotent. onCreate, onStartCommand, onBind and onRebind all call it, so a handler exists
     * whichever entry point runs first.
     */
    private void initHandler() {
        if (mHander == null) {
            mHander = new MyHandler(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initHandler();
        try {
            mBinder = new MyBinder();
            // 多次启动服务时，广播接收器只在第一次注册
            if (mDownloadServiceReceiver != null) {
                return START_STICKY;
            }
            mDownloadServiceReceiver = new DownloadServiceReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // 999 places this receiver near the top of the priority range open to apps when
            // broadcasts are delivered in order.
            intentFilter.setPriority(999);
            intentFilter.addAction(ACTION_DOWNLOAD_FROM_PLAYER_VIDEO);
            intentFilter.addAction(ACTION_STOP_FROM_SETTING);
            intentFilter.addAction(ACTION_STOP_FROM_MAIN_TAB);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // The permission argument limits which senders can reach this receiver to holders of
            // BROADCAST_PERMISSION.
            registerReceiver(mDownloadServiceReceiver, intentFilter, BROADCAST_PERMISSION, null);

            mMStorageReceiver = new StorageMountReceiver();
            IntentFilter mMStorageFilter = new IntentFilter();
            mMStorageFilter.setPriority(999);
            // 触发动作时必须加上Scheme，不然收不到
            mMStorageFilter.addDataScheme("file");
            mMStorageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mMStorageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Catches storage eject and mount, so chapters saved on removable storage can be
            // paused and later restored.
            registerReceiver(mMStorageReceiver, mMStorageFilter);
            // 注册通知点击广播
            mNotifyButtonReceiver = new NotifyButtonReceiver(this);
            // Receives the button taps from the mobile-network notification built in
            // createMobileNetDownloadNotification.
            registerReceiver(mNotifyButtonReceiver, new IntentFilter(ACTION_CLICK_NOTIFICATION_BUTTON), BROADCAST_PERMISSION, null);
            // 注册下载进度广播
            mDownloadProgressReceiver = new ProgressCastReceiver();
            IntentFilter progressIntentFilter = new IntentFilter();
            // These four actions are raised in-process by the download layer, including
            // MyAsyncTask below. Registering on LocalBroadcastManager means only this process can
            // reach the receiver.
            progressIntentFilter.addAction("cto51.enterprise.download_handler_fail_cast_action");
            progressIntentFilter.addAction("cto51.enterprise.download_handler_success_cast_action");
            progressIntentFilter.addAction("cto51.enterprise.download_handler_full_update_cast_action");
            progressIntentFilter.addAction("cto51.enterprise.download_handler_progress_cast_action");
            LocalBroadcastManager.getInstance(CtoApplication.getInstance()).registerReceiver(mDownloadProgressReceiver, progressIntentFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        initHandler();
        mBinder = new MyBinder();
        try {
            if (mNotificationManager != null && !isBackgroundRun) {
                mNotificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        initHandler();
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopAllDownloading();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mDownloadServiceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mMStorageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mNotifyButtonReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            LocalBroadcastManager.getInstance(CtoApplication.getInstance()).unregisterReceiver(mDownloadProgressReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mHander != null) {
            // Passing null removes every pending message and callback, so no queued notification
            // update runs after teardown.
            mHander.removeCallbacksAndMessages(null);
        }
        mHander = null;
        try {
            releaseWifiLock();
            releaseWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBinder = null;
    }

    private void saveDownloadLog(Chapter chapter) {
        saveDownloadLogWithLocal(chapter);
    }

    /**
     * saveOrUpdate inserts the whole chapter row or replaces it. A database error is only printed,
     * so callers go on as if the row had been saved.
     */
    private void saveDownloadLogWithLocal(Chapter chapter) {
        try {
            dbUtils.saveOrUpdate(chapter);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most one chapter downloading. If the queue reports an active chapter, a new id is
     * parked as waiting unless it is already queued; otherwise it starts at once. For example,
     * requesting "12" while "7" is active sends "12" to addToWaiting, and requesting it again does
     * nothing. A non-numeric id throws NumberFormatException to the caller.
     */
    private void download(String chapter_id, Chapter downloadItem) {
        if (DownloadQueue.getInstance().hasActiveChapter()) {
            if (!DownloadQueue.getInstance().hasChapter(Integer.parseInt(chapter_id))) {
                addToWaiting(chapter_id, downloadItem);
            }
        } else {
            executeDownload(chapter_id, downloadItem);
        }
    }

    /**
     * A null item is loaded from the database by id. The chapter is added to the queue if absent
     * and marked 4 there before judgeDownload writes the same state to the database. Any
     * exception, such as a missing row, is printed and the chapter is not started.
     */
    private void executeDownload(String chapter_id, Chapter downloadItem) {
        try {
            if (downloadItem == null) {
                downloadItem = getChapter(chapter_id);
            }
            addChapterToQueue(chapter_id, downloadItem);
            // 把视频状态改成正在下载
            DownloadQueue.getInstance().setChapterState(Integer.parseInt(chapter_id), 4);
            if (isBackgroundRun) {
                // showNotificationFromHandler reads only the id and title from the message, so the
                // state argument here does not affect what is shown.
                callHandlerShowNotification(downloadItem, 1);
            }
            judgeDownload(downloadItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Chapter getChapter(String chapter_id) throws DbException {
        return dbUtils.findById(Chapter.class, chapter_id);
    }

    /**
     * state 0 放入等待，并通知界面有更新
     * 添加到等待队列，更改状态
     */
    private void addToWaiting(String chapter_id, Chapter downloadItem) {
        if (downloadItem == null) {
            try {
                downloadItem = getChapter(chapter_id);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        changeChapterState(downloadItem);
        if (!DownloadQueue.getInstance().hasChapter(Integer.parseInt(chapter_id))) {
            DownloadQueue.getInstance().addChapter(downloadItem);
        }
        DownloadQueue.getInstance().setChapterState(Integer.parseInt(chapter_id), 0);
    }

    private void addChapterToQueue(String chapter_id, Chapter downloadItem) {
        // Guards against duplicates, because download and executeDownload may both reach here for
        // an id that addToWaiting already queued.
        if (!DownloadQueue.getInstance().hasChapter(Integer.parseInt(chapter_id))) {
            DownloadQueue.getInstance().addChapter(downloadItem);
        }
    }

    /**
     * Writes only the state column, matched on lessonId, then broadcasts the chapter so the list
     * updates. Errors are printed and skipped.
     */
    private void changeChapterState(Chapter downloadItem) {
        try {
            downloadItem.setState(0);
            dbUtils.update(downloadItem,
                    WhereBuilder.b("lessonId", "=", downloadItem.getId()),
                    "state");
            updateProgress(downloadItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Targets UI listeners with the action "download_progress_update". It differs from the cast
     * actions that this service's own ProgressCastReceiver handles, so the broadcast does not loop
     * back into the service.
     */
    private void updateProgress(Chapter downloadItem) {
        Intent intent = new Intent();
        intent.setAction("download_progress_update");
        intent.putExtra("chapter_data", downloadItem);
        LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * 已知分片总数时，优先用缓存的下载地址继续下载，否则先获取播放列表
     */
    private void judgeDownload(Chapter downloadItem) throws Exception {
        if (downloadItem.getTotalsize() <= 0) {
            downloadFromChapter(downloadItem);
        } else {
            DownInfo firstInfo = DownloadQueue.getInstance().getFirstDownInfo(downloadItem.getId());
            if (firstInfo != null) {
                downloadTsByUrl(downloadItem, firstInfo.getDownloadUrl());
            } else {
                List<DownInfo> list = dbUtils.findAll(Selector.from(DownInfo.class)
                        .where("user_id", "=", Constant.getUserId()).and("course_small_id", "=", downloadItem.getId()));
                if (list != null && list.size() > 0) {
                    // All loaded rows are cached in the queue so later segments need no further
                    // database query.
                    DownloadQueue.getInstance().addDownInfos(list);
                    downloadTsByUrl(downloadItem, list.get(0).getDownloadUrl());
                    return;
                } else {
                    processSuccess(downloadItem);
                }
            }
        }
    }

    /**
     * With no URL, the chapter falls back to fetching its playlist again; otherwise state 4 is
     * written and DownloadManager downloads from that segment URL.
     */
    private void downloadTsByUrl(Chapter downloadItem, String downloadUrl) throws Exception {
        if (downloadUrl != null) {
            downloadItem.setState(4);
            dbUtils.update(downloadItem,
                    WhereBuilder.b("lessonId", "=", downloadItem.getId()),
                    "state");
            DownloadManager.getInstance().download(downloadUrl, downloadItem);
        } else {
            downloadFromChapter(downloadItem);
        }
    }

    /**
     * Writes state 4 and asks DownloadManager for the M3U8 link. The reply is expected on mHander,
     * whose GET_DOWNLOAD_RES and GET_DOWNLOAD_RES_ERROR cases carry the flow on.
     */
    private void downloadFromChapter(Chapter downloadItem) throws Exception {
        downloadItem.setState(4);
        dbUtils.update(downloadItem,
                WhereBuilder.b("lessonId", "=", downloadItem.getId()),
                "state");
        DownloadManager.getInstance().getM3U8Link(downloadItem, mHander);
    }

    /**
     * Drops the chapter from DownloadManager. Only when the network is up does it remove the
     * chapter from the queue and start the next waiting one; without a network the failed entry
     * stays queued and nothing new starts. The list is always refreshed, and in background mode
     * the notification shows state 5.
     */
    private void processFailure(Chapter item) {
        DownloadManager.getInstance().removeDownload(item.getId());
        // 网络正常
        if (SystemUtils.isNetworkAvailable(CtoApplication.getInstance())) {
            try {
                removeSuccessAndProcessNext(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callbacksUpdateMessage();
        if (isBackgroundRun) {
            callHandlerUpdateNotificationState(item, 5);
        }
    }

    /**
     * Order matters: state 3 is set and the size measured, the notification is updated, the
     * chapter is dropped from DownloadManager, then dropped from the queue and the next one
     * started. The "download_success" broadcast goes out last and carries the updated chapter.
     */
    private void processSuccess(Chapter downloadItem) {
        updateToSuccessAndFileLength(downloadItem);
        if (isBackgroundRun) {
            callHandlerUpdateNotificationState(downloadItem, 3);
        }
        DownloadManager.getInstance().removeDownload(downloadItem.getId());
        try {
            removeSuccessAndProcessNext(downloadItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction("download_success");
        intent.putExtra("chapter_data", downloadItem);
        LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Does nothing once state is 3, so repeated success reports are harmless. The file length is
     * measured from the save directory only when it is unknown. The update writes only the state
     * column, so the measured length stays on the in-memory chapter that processSuccess
     * broadcasts.
     */
    private void updateToSuccessAndFileLength(Chapter downloadItem) {
        try {
            if (downloadItem.getState() != 3) {
                downloadItem.setState(3);
                if (downloadItem.getFileLength() <= 0) {
                    File file = new File(DownloadManager.getSavePath(downloadItem, downloadItem.getFileSavePath()));
                    if (file.exists()) {
                        long length = FileUtils.getDirectorySize(file);
                        downloadItem.setFileLength(length);
                    }
                }
                dbUtils.update(downloadItem,
                        WhereBuilder.b("lessonId", "=", downloadItem.getId()),
                        "state");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notification work is posted to the handler rather than done here. Posting is skipped after
     * onDestroy has nulled mHander, or when the item is null.
     */
    private void updateNotificationProgress(float progress, Chapter item, int state) {
        try {
            if (mHander != null && item != null) {
                Message message = buildMessage(progress, item, state, UPDATE_NOTIFICATION_MSG);
                mHander.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callHandlerUpdateNotificationState(Chapter item, int state) {
        try {
            if (mHander != null && item != null) {
                // Progress is forced to 100 for state 3 and to 0 for any other state; a failure
                // with state 5 therefore sends 0.
                float progress = state == 3 ? 100 : 0;
                Message message = buildMessage(progress, item, state, CHANGE_NOTIFICATION_STATE_MSG);
                mHander.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callHandlerShowNotification(Chapter item, int state) {
        try {
            if (mHander != null && item != null) {
                Message message = buildMessage(0, item, state, SHOW_NOTIFICATION_MSG);
                mHander.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private Message buildMessage(float progress, Chapter item, int state, int msgId) {
        Message message = mHander.obtainMessage(msgId);
        Bundle bundle = message.getData();
        bundle.putFloat(KEY_PROGRESS_OF_MSG, progress);
        bundle.putString(KEY_CHAPTER_NAME_OF_MSG, item.getTitle());
        bundle.putInt(KEY_CHAPTER_ID_OF_MSG, Integer.parseInt(item.getId()));
        bundle.putInt(KEY_CHAPTER_COURSE_ID_OF_MSG, Integer.parseInt(item.getCourseId()));
        bundle.putString(KEY_CHAPTER_COURSE_NAME_OF_MSG, item.getCourseName());
        bundle.putInt(KEY_CHAPTER_STATE_OF_MSG, state);
        message.setData(bundle);
        return message;
    }

    /**
     * Returns size as a percentage of totalsize using float arithmetic. For example, size 30 of
     * totalsize 120 gives 25.0. A null item yields 0.
     */
    private float queryProgress(Chapter item) {
        float progress = 0;
        try {
            if (item != null) {
                long size = item.getSize();
                long totalSize = item.getTotalsize();
                progress = (float) size / totalSize * 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * A null item skips the queue removal but still advances to the next waiting chapter;
     * MyHandler's error case relies on this.
     */
    private void removeSuccessAndProcessNext(Chapter item) throws Exception {
        if (item != null) {
            removeChapterFromQueueById(item.getId());
        }
        downloadInWaiting();
    }

    /**
     * Looks first at the in-memory queue and then at database rows in state 0 for this user,
     * ordered by indexInCoursedetail. The first match is started through download, and when it
     * came from the database the rest are loaded into the queue. For example, waiting rows A, B
     * and C start A and queue B and C. With nothing waiting, both locks are released.
     */
    private void downloadInWaiting() {
        try {
            Chapter firstItem = DownloadQueue.getInstance().getFirstChapter();
            if (firstItem != null) {
                keepAlive();
                download(firstItem.getId(), firstItem);
            } else {
                List<Chapter> waitingList = dbUtils.findAll(Selector.from(Chapter.class)
                        .where("user_id", "=", Constant.getUserId()).and("state", "=", 0).orderBy("indexInCoursedetail"));
                if (waitingList != null && waitingList.size() > 0) {
                    Chapter waitingItem = waitingList.get(0);
                    keepAlive();
                    download(waitingItem.getId(), waitingItem);
                    // The started chapter is removed before addChapters because executeDownload
                    // already put it in the queue.
                    waitingList.remove(0);
                    DownloadQueue.getInstance().addChapters(waitingList);
                } else {
                    releaseWakeLock();
                    releaseWifiLock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the Wi-Fi lock and then the CPU lock. Each method catches its own errors, so one
     * failing does not block the other.
     */
    private void keepAlive() {
        try {
            keepWifiAlive();
            keepCpuRun();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes both the queue entry and its cached segment infos, so a later start cannot resume
     * from stale DownInfos.
     */
    private void removeChapterFromQueueById(String chapter_id) {
        try {
            DownloadQueue.getInstance().removeChapter(Integer.parseInt(chapter_id));
            DownloadQueue.getInstance().removeDownInfos(chapter_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The network request is stopped first; the queue entry is removed even if stopping throws.
     */
    private void stopHttpAndRemoveCache(String chapter_id) {
        try {
            DownloadManager.getInstance().stopHttp(chapter_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeChapterFromQueueById(chapter_id);
    }

    /**
     * Wake locks count references by default. Acquiring only when the lock is not held keeps the
     * count at one, so a single release in releaseWakeLock frees it.
     */
    private void keepCpuRun() {
        try {
            // get the wake lock to keep cpu running
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileDownloadRequire");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wi-Fi locks also count references by default, so the isHeld check gives the same
     * acquire-once, release-once behaviour as keepCpuRun.
     */
    private void keepWifiAlive() {
        try {
            // wifi lock to keep alive
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLocKManager");
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects this user's chapters in states 0, 4, 1 and 5, stops them all through multiStop, then
     * writes every one back as state 0. The returned list is cached by DownloadServiceReceiver as
     * mStopChapters so it can be resumed when Wi-Fi returns.
     */
    private List<Chapter> waitingAllDownloading() throws Exception {
        List<Chapter> list = dbUtils.findAll(Selector.from(Chapter.class)
                .where("user_id", "=", Constant.getUserId()).and(WhereBuilder
                        .b("state", "=", 0)
                        .or("state", "=", 4)
                        .or("state", "=", 1)
                        .or("state", "=", 5)).orderBy("lessonId" + " " + "ASC" + "," + "indexInCoursedetail" + " " + "ASC" + "," + "courseId", false));
        if (list != null) {
            mBinder.multiStop(list);
            for (Chapter item : list) {
                item.setState(0);
            }
            // No column names are passed here, unlike the state-only updates elsewhere in this
            // service.
            dbUtils.updateAll(list, new String[0]);
        }
        return list;
    }

    /**
     * Stops this user's chapters in states 0, 4 and 1 without changing their stored state, then
     * releases both locks. onDestroy, the settings stop action and logout call it. Failed chapters
     * in state 5 are not selected.
     */
    private List<Chapter> stopAllDownloading() throws Exception {
        List<Chapter> list = dbUtils.findAll(Selector.from(Chapter.class)
                .where("user_id", "=", Constant.getUserId())
                .and(WhereBuilder.b("state", "=", 0)
                        .or("state", "=", 4)
                        .or("state", "=", 1)));
        if (list != null) {
            mBinder.multiStop(list);
        }
        releaseWakeLock();
        releaseWifiLock();
        return list;
    }

    /**
     * Runs on the handler: unpacks state, title and id from the bundle built by buildMessage.
     */
    private void updateNotificationStateFromHandler(Bundle data) {
        int state = data.getInt(KEY_CHAPTER_STATE_OF_MSG);
        String chapterTitle = data.getString(KEY_CHAPTER_NAME_OF_MSG);
        int chapterId = data.getInt(KEY_CHAPTER_ID_OF_MSG);
        updateNotificationStateSimple(state, chapterId, chapterTitle);
    }

    /**
     * Creates the notification first when this chapter has none, so a state change for a chapter
     * never shown before still appears.
     */
    private void updateNotificationStateSimple(int state, int chapterId, String chapterTitle) {
        if (mBackgroundNotifier != null) {
            showNotificationIfNot(chapterTitle, chapterId);
            mBackgroundNotifier.updateStatus(chapterId, state);
        }
    }

    private void showNotificationFromHandler(Bundle data) {
        String chapterTitle = data.getString(KEY_CHAPTER_NAME_OF_MSG);
        int chapterId = data.getInt(KEY_CHAPTER_ID_OF_MSG);
        if (mBackgroundNotifier != null) {
            mBackgroundNotifier.showNotification(chapterId, chapterTitle);
        }
    }

    /**
     * Runs on the handler and, as in the state path, shows the notification first if needed before
     * setting its progress.
     */
    private void updateNotificationFromHandler(Bundle data) {
        String chapterTitle = data.getString(KEY_CHAPTER_NAME_OF_MSG);
        int chapterId = data.getInt(KEY_CHAPTER_ID_OF_MSG);
        float progress = data.getFloat(KEY_PROGRESS_OF_MSG);
        if (mBackgroundNotifier != null) {
            showNotificationIfNot(chapterTitle, chapterId);
            mBackgroundNotifier.updateProgress(chapterId, progress);
        }
    }

    private void showNotificationIfNot(String chapterTitle, int chapterId) {
        if (!mBackgroundNotifier.hasNotification(chapterId)) {
            mBackgroundNotifier.showNotification(chapterId, chapterTitle);
        }
    }

    /**
     * The "download_full_update" action carries no chapter and tells listeners to reload their
     * whole list.
     */
    private void callbacksUpdateMessage() {
        Intent intent = new Intent();
        intent.setAction("download_full_update");
        LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * The way back from the download layer into the service: success and failure run the matching
     * process methods, progress goes either to a notification percentage or to a UI rebroadcast
     * depending on isBackgroundRun, and a full update is passed through.
     */
    class ProgressCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cto51.enterprise.download_handler_success_cast_action":
                    Chapter chapterSuccess = intent.getParcelableExtra("chapter_data");
                    processSuccess(chapterSuccess);
                    break;
                case "cto51.enterprise.download_handler_fail_cast_action":
                    Chapter chapterFail = intent.getParcelableExtra("chapter_data");
                    processFailure(chapterFail);
                    break;
                case "cto51.enterprise.download_handler_progress_cast_action":
                    Chapter chapterProgress = intent.getParcelableExtra("chapter_data");
                    if (isBackgroundRun) {
                        float progress = queryProgress(chapterProgress);
                        updateNotificationProgress(progress, chapterProgress, 4);
                    } else {
                        updateProgress(chapterProgress);
                    }
                    break;
                case "cto51.enterprise.download_handler_full_update_cast_action":
                    callbacksUpdateMessage();
                    break;
            }
        }
    }

    /**
     * The API for bound clients. Its methods run on the caller's thread and all go through the
     * service's download, stop and queue helpers.
     */
    @Keep
    public class MyBinder extends Binder {

        /**
         * The TreeMap iterates in ascending key order, so chapters are stamped and stored in that
         * order. For example, keys 3, 1 and 2 give the order 1, 2, 3. Only the first chapter goes
         * to download, with a null item so it is reloaded from the database; the others already
         * sit in the queue through insertDownloadLog.
         */
        public void multiDownload(TreeMap<Integer, Chapter> treeMap) throws Exception {
            Set<Map.Entry<Integer, Chapter>> entrySet = treeMap.entrySet();
            String filePath = String.valueOf(CtoApplication.getInstance().getNormalPrefs().getStorageLocation());
            String userId = Constant.getUserId();
            List<Chapter> chapterList = new ArrayList<>();
            Chapter chapter;
            for (Map.Entry<Integer, Chapter> entry : entrySet) {
                chapter = entry.getValue();
                chapter.setFileSavePath(filePath);
                chapter.setLocalVersion("1.2.0");
                chapter.setUser_id(userId);
                chapter.setState(0);
                chapterList.add(chapter);
            }
            // Locks are taken before the size check, so an empty map still acquires them.
            keepAlive();
            if (chapterList.size() > 0) {
                insertDownloadLog(chapterList);
                callbacksUpdateMessage();
                download(chapterList.get(0).getId(), null);
            }
        }

        /**
         * Each item goes through download, so when nothing is active only the first starts and the
         * rest are parked as waiting.
         */
        void multiResume(List<Chapter> downloadItemList) throws Exception {
            keepAlive();
            for (Chapter item : downloadItemList) {
                resume(item);
            }
        }

        // 用于中止
        void multiStop(List<Chapter> downloadItemList) throws Exception {
            int size = downloadItemList.size();
            boolean last;
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    last = true;
                } else {
                    last = false;
                }
                stop(downloadItemList.get(i), last);
            }
            callbacksUpdateMessage();
        }

        void resume(Chapter item) throws Exception {
            download(item.getId(), item);
        }

        /**
         * The finally block refreshes the list even when download throws; the exception still
         * reaches the caller.
         */
        void resume(String chapter_id) throws Exception {
            try {
                keepAlive();
                download(chapter_id, null);
            } finally {
                try {
                    callbacksUpdateMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 暂停所有单个，调用此方法；最后一个停止后开始下载等待中的章节
         */
        public void stop(Chapter item, boolean last) {
            try {
                if (item != null) {
                    stopHttpAndRemoveCache(item.getId());
                }
                if (last) {
                    downloadInWaiting();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Exceptions from stopping or advancing are caught here, so callers see none. The list is
         * refreshed in finally.
         */
        public void stop(String chapter_id) throws Exception {
            try {
                stopHttpAndRemoveCache(chapter_id);
                downloadInWaiting();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    callbacksUpdateMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * First demotes the currently active chapter to waiting state 0 in both the queue and the
         * database, then sends the requested id through resume.
         */
        public void forceWaitingToDownload(String chapter_id) {
            getCurrentAndStop();
            try {
                resume(chapter_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The demoted chapter stays in the queue with state 0 and loses its cached DownInfos, so a
         * later start uses judgeDownload's database lookup. saveOrUpdate writes the full row.
         */
        private void getCurrentAndStop() {
            Chapter activeChapter = DownloadQueue.getInstance().getActiveChapter();
            if (activeChapter != null) {
                try {
                    DownloadManager.getInstance().forceStopHttp(activeChapter.getId());
                    DownloadQueue.getInstance().setChapterState(Integer.parseInt(activeChapter.getId()), 0);
                    DownloadQueue.getInstance().removeDownInfos(activeChapter.getId());
                    activeChapter.setState(0);
                    dbUtils.saveOrUpdate(activeChapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Turning background mode on creates the manager and notifier if needed; turning it off
         * cancels all of this app's notifications, including the mobile-network prompt with id 0.
         */
        public void setBackgroundRuning(boolean runForBackgound) {
            isBackgroundRun = runForBackgound;
            if (isBackgroundRun) {
                if (mNotificationManager == null) {
                    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                }
                if (mBackgroundNotifier == null) {
                    mBackgroundNotifier = new DownloadNotifier(mNotificationManager, getApplicationContext());
                }
            } else {
                if (mNotificationManager != null) {
                    mNotificationManager.cancelAll();
                }
            }
        }

        public boolean getBackgroundRunning() {
            return isBackgroundRun;
        }

        void resumeErrorChapters() {
            resumeError();
        }
    }

    @Keep
    public static class MyHandler extends Handler {

        private WeakReference<DownloadService> outer;

        public MyHandler(DownloadService service) {
            outer = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle;
            switch (msg.what) {
                // The playlist link for a chapter has arrived from DownloadManager.getM3U8Link.
                case DownloadManager.GET_DOWNLOAD_RES:
                    judgeDownloadResource(msg);
                    break;
                case DownloadManager.GET_DOWNLOAD_RES_ERROR:
                    // The chapter from the error bundle is saved as received, and its notification
                    // is set to state 5 whether or not background mode is on. The queue then
                    // advances even when the chapter is null, and the list is refreshed.
                    try {
                        bundle = msg.getData();
                        Chapter chapter = bundle.getParcelable("chapter_request_failure");
                        if (chapter != null) {
                            try {
                                outer.get().dbUtils.saveOrUpdate(chapter);
                                outer.get().updateNotificationStateSimple(5, Integer.parseInt(chapter.getId()), chapter.getTitle());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            outer.get().removeSuccessAndProcessNext(chapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    outer.get().callbacksUpdateMessage();
                    break;
                case SHOW_NOTIFICATION_MSG:
                    try {
                        outer.get().showNotificationFromHandler(msg.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_NOTIFICATION_STATE_MSG:
                    outer.get().updateNotificationStateFromHandler(msg.getData());
                    break;
                case UPDATE_NOTIFICATION_MSG:
                    try {
                        outer.get().updateNotificationFromHandler(msg.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * If more than one chapter is active in the queue, the chapter that just got its link is
         * demoted to state 0 in the database and queue instead of starting. Otherwise it is marked
         * 4, saved, and MyAsyncTask fetches its playlist off the main thread. The list is
         * refreshed in every case.
         */
        private void judgeDownloadResource(Message newMsg) {
            try {
                Bundle bundle = newMsg.getData();
                Chapter chapter = bundle.getParcelable("chapter");
                if (DownloadQueue.getInstance().countActiveChapters() > 1) {
                    if (chapter != null) {
                        chapter.setState(0);
                        outer.get().dbUtils.update(chapter, new String[0]);
                        DownloadQueue.getInstance().setChapterState(Integer.parseInt(chapter.getId()), chapter.getState());
                    }
                } else {
                    if (chapter != null) {
                        chapter.setState(4);
                        outer.get().saveDownloadLog(chapter);
                        new MyAsyncTask(chapter).execute(chapter);
                    } else {
                        ViewUtils.showToastText(CtoApplication.getInstance(), "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                outer.get().callbacksUpdateMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Keep
    class DownloadServiceReceiver extends BroadcastReceiver {

        private List<Chapter> mStopChapters;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (ACTION_DOWNLOAD_FROM_PLAYER_VIDEO.equals(action)) {
                    downloadFromPlayer(intent);
                } else if (ACTION_STOP_FROM_SETTING.equals(action)) {
                    // The "only_stop_all" extra chooses between just stopping downloads and a full
                    // logout.
                    boolean onlyStopAll = intent.getBooleanExtra("only_stop_all", false);
                    if (onlyStopAll) {
                        stopAllDownloading();
                    } else {
                        judgeLogout();
                    }
                } else if (ACTION_STOP_FROM_MAIN_TAB.equals(action)) {
                    if (intent.getBooleanExtra(KEY_RUNNING_BACKGROUND_FROM_MAINTAB, false)) {
                        showNotificationIfBackgoundable();
                    } else {
                        judgeExitApp();
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // Once Wi-Fi is back, the paused chapters are resumed, the cache is cleared
                    // and the mobile-network prompt with id 0 is removed. Any other connectivity
                    // change goes to judgeConnectChange.
                    if (SystemUtils.isWifiConnected(context)) {
                        resumeErrorChapters(mStopChapters);
                        mStopChapters = null;
                        mNotificationManager.cancel(0);
                    } else {
                        judgeConnectChange(context);
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    judgeScreenOn();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts only when the queue holds chapters: it turns on background mode, then asks for a
         * notification for the active chapter. If there is no active chapter,
         * callHandlerShowNotification skips the null.
         */
        private void showNotificationIfBackgoundable() {
            try {
                if (DownloadQueue.getInstance().getChapterCount() > 0) {
                    mBinder.setBackgroundRuning(true);
                    Chapter chapter = DownloadQueue.getInstance().getActiveChapter();
                    callHandlerShowNotification(chapter, 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rechecks failed chapters (state 5) each time the screen turns on. With Wi-Fi, or with
         * mobile data when the config allows it, they are resumed; with mobile data not allowed,
         * or no network, they are set to 2. The list is refreshed only when something failed.
         */
        private void judgeScreenOn() {
            try {
                List<Chapter> failedList = getFailedList();
                if (failedList != null && failedList.size() > 0) {
                    if (SystemUtils.isNetworkAvailable(getApplicationContext())) {
                        if (SystemUtils.isWifiConnected(getApplicationContext())) {
                            resumeFailedList(failedList);
                        } else {
                            boolean isDownloadWithMobileNet = CtoApplication.getInstance().getConfigPrefs().isMobileDownloadAllowed();
                            if (isDownloadWithMobileNet) {
                                resumeFailedList(failedList);
                            } else {
                                cancelAll(failedList);
                            }
                        }
                    } else {
                        cancelAll(failedList);
                    }
                    callbacksUpdateMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void resumeFailedList(List<Chapter> failedList) {
            try {
                mBinder.multiResume(failedList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets each chapter to state 2 in memory and writes only the state column.
         */
        private void cancelAll(List<Chapter> failedList) {
            for (Chapter failedChapter : failedList) {
                failedChapter.setState(2);
            }
            try {
                dbUtils.updateAll(failedList, "state");
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when the query throws, and judgeScreenOn treats that the same as an empty
         * list.
         */
        private List<Chapter> getFailedList() {
            List<Chapter> list = null;
            try {
                list = dbUtils.findAll(Selector.from(Chapter.class)
                        .where("user_id", "=", Constant.getUserId())
                        .and("state", "=", 5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * The toast appears only when singleDownload returns normally; an exception skips it.
         */
        private void downloadFromPlayer(Intent intent) {
            Chapter item = intent.getParcelableExtra("chapter_data");
            if (item != null) {
                try {
                    singleDownload(item);
                    ViewUtils.showToastText(getApplicationContext(), getString(R.string.adding_to_download_queue_success));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Downloads are stopped before the login state is cleared. Then the client id is reset to
         * the system version, user info and the third-platform login flag are cleared, and the
         * SobotApi chat session is ended.
         */
        private void judgeLogout() {
            try {
                stopAllDownloading();
                CtoApplication.getInstance().getNormalPrefs().setLoggedIn(false);
                CtoApplication.getInstance().setClientId(CtoApplication.getInstance().getSysVer());
                CtoApplication.getInstance().setUserInfo(null);
                CtoApplication.getInstance().getNormalPrefs().putBoolean("third_platform_login", false);
                SobotApi.exitSobotChat(CtoApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * stopSelf leads to onDestroy, which stops all downloads and unregisters the receivers.
         */
        private void judgeExitApp() {
            DownloadService.this.stopSelf();
        }

        /**
         * Pauses every unfinished chapter and caches the list. The prompt is posted only if
         * something was paused and mobile data is the active connection.
         */
        private void judgeConnectChange(Context context) {
            if (!SystemUtils.isWifiConnected(context)) {
                waitingAllAndCache();
                if (mStopChapters != null && mStopChapters.size() > 0) {
                    if (SystemUtils.isMobileConnected(context)) {
                        boolean isDownloadWithMobileNet = CtoApplication.getInstance().getConfigPrefs().isMobileDownloadAllowed();
                        createMobileNetDownloadNotification(isDownloadWithMobileNet);
                    }
                }
            }
        }

        /**
         * Builds the mobile-network prompt as a custom RemoteViews notification with id 0, the
         * same id that is cancelled when Wi-Fi returns or a button is tapped. Tapping the body
         * opens LoadingActivity. The continue button is shown only when mobile downloads are
         * allowed.
         */
        private void createMobileNetDownloadNotification(boolean isDownloadWithMobileNet) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);
            Intent intent = new Intent(DownloadService.this, LoadingActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("action_start_from_notification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent iIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(iIntent);
            // 状态栏中的提示行
            builder.setTicker(getResources().getString(R.string.download_error_notification_tiker));
            builder.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true);
            builder.setOngoing(true);
            Notification notification = builder.build();
            RemoteViews view = new RemoteViews(getPackageName(), R.layout.download_error_notification_ll);
            // The custom view is attached after build, replacing the default content layout.
            notification.contentView = view;
            if (isDownloadWithMobileNet) {
                view.setTextViewText(R.id.notification_text, getApplicationContext().getString(R.string.download_in_mobile_network));
                view.setViewVisibility(R.id.notification_button_continue, View.VISIBLE);
            } else {
                view.setTextViewText(R.id.notification_text, getApplicationContext().getString(R.string.config_unable_download_in_mobile_network));
                view.setTextViewText(R.id.notification_button_cancel, getApplicationContext().getString(R.string.i_known));
                view.setViewVisibility(R.id.notification_button_continue, View.GONE);
            }
            Intent intentContinue = new Intent(ACTION_CLICK_NOTIFICATION_BUTTON);
            intentContinue.putExtra("action_button", 1);
            // PendingIntent matching ignores extras, so the two buttons use request codes 2 and 3
            // to keep their action_button values 1 and 2 from being merged.
            PendingIntent broadcastContinue = PendingIntent.getBroadcast(DownloadService.this, 2, intentContinue, 0);
            notification.contentView.setOnClickPendingIntent(R.id.notification_button_continue, broadcastContinue);
            Intent intentCancel = new Intent(ACTION_CLICK_NOTIFICATION_BUTTON);
            intentCancel.putExtra("action_button", 2);
            PendingIntent broadcastCancle = PendingIntent.getBroadcast(DownloadService.this, 3, intentCancel, 0);
            notification.contentView.setOnClickPendingIntent(R.id.notification_button_cancel, broadcastCancle);
            // Api 16以上才可下拉通知栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = view;
                notification.bigContentView.setOnClickPendingIntent(R.id.notification_button_continue, broadcastContinue);
                notification.bigContentView.setOnClickPendingIntent(R.id.notification_button_cancel, broadcastCancle);
            }

            // Posting with id 0 replaces any earlier prompt instead of stacking a second one.
            mNotificationManager.notify(0, notification);
        }

        /**
         * A null result keeps the previously cached list.
         */
        private void waitingAllAndCache() {
            try {
                List<Chapter> list = waitingAllDownloading();
                if (list != null) {
                    mStopChapters = list;
                }
                callbacksUpdateMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing for a null or empty list. Otherwise the chapters go through multiResume and
         * the list is refreshed.
         */
        private void resumeErrorChapters(List<Chapter> stopChapters) {
            try {
                if (stopChapters != null && stopChapters.size() > 0) {
                    mBinder.multiResume(stopChapters);
                    callbacksUpdateMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Keep
    static class MyAsyncTask extends AsyncTask<Chapter, Integer, List<String>> {
        /**
         * The lock object is new for each task, so it only orders calls made within one task.
         */
        private final byte[] lock = new byte[0];
        private Chapter chapter;
        private DbUtils dbUtils;

        MyAsyncTask(Chapter chapter) {
            this.chapter = chapter;
            // A static nested class has no service reference, so it gets its own DbUtils handle
            // from ChapterStore.
            dbUtils = ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance());
            dbUtils.configAllowTransaction(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(Chapter... downloadItems) {
            // Replaces the constructor's chapter with the execute argument; judgeDownloadResource
            // passes the same object to both.
            chapter = downloadItems[0];
            List<String> urls = null;
            try {
                if (DownloadQueue.getInstance().countActiveChapters() > 1) {
                    DownloadQueue.getInstance().setChapterState(Integer.parseInt(chapter.getId()), 0);
                    chapter.setState(0);
                    dbUtils.update(chapter, new String[0]);
                    sendProgressBroadcast(chapter);
                    // After cancel, AsyncTask runs onCancelled instead of onPostExecute, so no
                    // download starts for this chapter.
                    cancel(true);
                } else {
                    urls = FileUtils.getPlaylistUrls(chapter.getLowUrl());
                    if (DownloadQueue.getInstance().countActiveChapters() > 1) {
                        DownloadQueue.getInstance().setChapterState(Integer.parseInt(chapter.getId()), 0);
                        chapter.setState(0);
                        dbUtils.update(chapter, new String[0]);
                        sendProgressBroadcast(chapter);
                        cancel(true);
                    }
                    // After the demotion above, the count is still above 1, so the URLs are saved
                    // only when this chapter is the sole active one.
                    if (DownloadQueue.getInstance().countActiveChapters() <= 1) {
                        saveDownloadInfo(urls);
                    }
                }
            } catch (Exception e1) {
                // Any exception leaves urls null, which onPostExecute treats as a failure. HTTP
                // errors are also logged with their status code and the playlist URL.
                try {
                    if (e1 instanceof HttpException) {
                        int statusCode = ((HttpException) e1).getExceptionCode();
                        LogWriterManager.getInstance().writeDownloadLog(String.valueOf(statusCode), chapter.getLowUrl(), e1.getMessage()).closeDownloadLog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return urls;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                if (result != null) {
                    try {
                        long count = dbUtils.count(Selector.from(Chapter.class)
                                .where("lessonId", "=", chapter.getId()).and("user_id", "=", chapter.getUser_id()));
                        if (count > 0L) {
                            if (DownloadQueue.getInstance().hasActiveChapter()) {
                                if (DownloadQueue.getInstance().countActiveChapters() > 1) {
                                    ArrayList<String> activeIds = DownloadQueue.getInstance().getActiveChapterIds();
                                    Chapter lastActiveChapter = DownloadQueue.getInstance().getLastActiveChapter();
                                    for (String activeId : activeIds) {
                                        if (!activeId.equals(lastActiveChapter.getId())) {
                                            Chapter chapter = dbUtils.findById(Chapter.class, activeId);
                                            if (chapter != null) {
                                                chapter.setState(0);
                                                dbUtils.update(chapter, "state");
                                                sendProgressBroadcast(chapter);
                                            }
                                            DownloadQueue.getInstance().setChapterState(Integer.parseInt(activeId), 0);
                                        }
                                    }
                                }
                                if (DownloadQueue.getInstance().getActiveChapter() != null
                                        && DownloadQueue.getInstance().getActiveChapter().getId().equals(chapter.getId())) {
                                    chapter.setState(4);
                                    dbUtils.update(chapter, new String[0]);
                                    // An empty URL list makes get(0) throw, which the catch below
                                    // turns into processRequestFailed.
                                    DownloadManager.getInstance().download(result.get(0), chapter);
                                } else {
                                    DownloadQueue.getInstance().setChapterState(Integer.parseInt(chapter.getId()), 0);
                                    chapter.setState(0);
                                    dbUtils.update(chapter, new String[0]);
                                    sendProgressBroadcast(chapter);
                                }
                            } else {
                                chapter.setState(4);
                                dbUtils.update(chapter, new String[0]);
                                DownloadManager.getInstance().download(result.get(0), chapter);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        processRequestFailed();
                    }
                } else {
                    processRequestFailed();
                }
            }
        }

        /**
         * The state is raised to 5 only when it is lower, so a higher state such as 8 set on media
         * eject is kept. sendBroadcastSync delivers the fail action right away on this thread to
         * ProgressCastReceiver, which runs processFailure.
         */
        private void processRequestFailed() {
            ViewUtils.showToastText(CtoApplication.getInstance(), "");
            try {
                if (chapter.getState() < 5) {
                    chapter.setState(5);
                }
                dbUtils.update(chapter, new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent intent = new Intent();
                intent.setAction("cto51.enterprise.download_handler_fail_cast_action");
                intent.putExtra("chapter_data", chapter);
                LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcastSync(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Goes to the service's ProgressCastReceiver, which forwards it to a notification or to
         * the UI depending on background mode.
         */
        private void sendProgressBroadcast(Chapter chapter) {
            Intent intent = new Intent();
            intent.setAction("cto51.enterprise.download_handler_progress_cast_action");
            intent.putExtra("chapter_data", chapter);
            LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcast(intent);
        }

        /**
         * The number of URLs becomes totalsize, which judgeDownload later reads as the known
         * segment count. For example, 120 URLs store totalsize 120. The queue is updated to match,
         * and then DownloadManager persists one DownInfo per URL.
         */
        private void saveDownloadInfo(List<String> urls) {
            synchronized (lock) {
                if (urls != null) {
                    try {
                        chapter.setTotalsize(urls.size());
                        chapter.setState(4);
                        dbUtils.saveOrUpdate(chapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DownloadQueue.getInstance().setChapterTotalSize(Integer.parseInt(chapter.getId()), urls.size());
                    DownloadQueue.getInstance().setChapterState(Integer.parseInt(chapter.getId()), chapter.getState());
                    try {
                        DownloadManager.getInstance().saveDownInfo(urls, chapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Keep
    private static class NotifyButtonReceiver extends BroadcastReceiver {
        private final WeakReference<DownloadService> mOuter;

        public NotifyButtonReceiver(DownloadService service) {
            mOuter = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int button = intent.getIntExtra("action_button", 0);
                mOuter.get().mNotificationManager.cancel(0);
                switch (button) {
                    case 1:
                        mOuter.get().resumeError();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears the cache after resuming, so a second continue tap finds nothing to resume.
     */
    private void resumeError() {
        if (mDownloadServiceReceiver != null) {
            mDownloadServiceReceiver.resumeErrorChapters(mDownloadServiceReceiver.mStopChapters);
            mDownloadServiceReceiver.mStopChapters = null;
        }
    }

    @Keep
    class StorageMountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                // sdcard不可用时执行
                try {
                    List<Chapter> list = dbUtils.findAll(Selector.from(Chapter.class)
                            .where("user_id", "=", Constant.getUserId())
                            .and("fileSavePath", "=", String.valueOf(1))
                            .and(WhereBuilder.b("state", "=", 4)
                                    .or("state", "=", 0)
                                    .or("state", "=", 1)
                                    .or("state", "=", 2)));
                    if (list != null) {
                        mBinder.multiStop(list);
                        for (Chapter item : list) {
                            item.setState(8);
                        }
                        dbUtils.updateAll(list, new String[]{"state"});
                        callbacksUpdateMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // change state
                try {
                    List<Chapter> list = dbUtils.findAll(Selector.from(Chapter.class)
                            .where("user_id", "=", Constant.getUserId())
                            .and("state", "=", 8));
                    if (list != null) {
                        for (Chapter item : list) {
                            item.setState(2);
                        }
                        dbUtils.updateAll(list, new String[]{"state"});
                        callbacksUpdateMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Applies the same stamping as multiDownload to one chapter. The list always holds one item,
     * so the branch always runs. The id goes to download with a null item, so the chapter is
     * reloaded from the database row just saved.
     */
    void singleDownload(Chapter item) throws Exception {
        List<Chapter> chapterList = new ArrayList<>();
        String filePath = String.valueOf(CtoApplication.getInstance().getNormalPrefs().getStorageLocation());
        item.setFileSavePath(filePath);
        item.setLocalVersion("1.2.0");
        item.setUser_id(Constant.getUserId());
        item.setState(0);
        chapterList.add(item);
        keepAlive();
        if (chapterList.size() > 0) {
            insertDownloadLog(chapterList);
            callbacksUpdateMessage();
            download(chapterList.get(0).getId(), null);
        }
    }

    /**
     * Saves all rows, then adds the chapters to the queue. A failed save is only printed and the
     * queue addition still happens; the early return runs only if printing the stack trace itself
     * throws.
     */
    private void insertDownloadLog(List<Chapter> chapterList) {
        try {
            dbUtils.saveOrUpdateAll(chapterList);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
        try {
            DownloadQueue.getInstance().addChapters(chapterList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Runs offline video downloads for chapters as a process-wide singleton. getM3U8Link asks VideoApi
 * for a chapter's links and retries failed requests. It stores the returned decryption key in
 * preferences, copies the returned details onto the chapter and its DownloadQueue entry, and
 * reports success or failure to the caller's Handler. saveDownInfo records one DownInfo row per
 * URL in the database and DownloadQueue, while download and downloadNextTs resolve a storage
 * directory and start one xUtils file download per URL, tracked in downInfoList. The stop and
 * remove methods cancel those tasks and any pending link request by chapter id and update the
 * stored chapter state.
 */
package com.evvifen.enterprise.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.log.LogWriterManager;
import com.evvifen.enterprise.player.VideoApi;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.utils.file.AppPreferences;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 下载管理类
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Handler message codes: GET_DOWNLOAD_RES carries the updated chapter under chapter, and
     * GET_DOWNLOAD_RES_ERROR carries it under chapter_request_failure.
     */
    static final int GET_DOWNLOAD_RES = 2;
    static final int GET_DOWNLOAD_RES_ERROR = 4;

    /**
     * 存储获取下载资源的Call
     */
    private final HashMap<String, okhttp3.Call> resCallMap = new HashMap<>();
    /**
     * A single retry counter on the singleton; getM3U8Link resets it to 0 and each retried failure
     * in doRequest increments it.
     */
    private int mRetryCount;
    /**
     * 下载信息保存表
     */
    private List<DownInfo> downInfoList;
    /**
     * Database from ChapterStore holding Chapter and DownInfo rows, used for the lookups and state
     * updates below.
     */
    private DbUtils dbUtils;
    /**
     * Milliseconds, so 180 seconds; used for the link request and for the connect and socket
     * timeouts of each file download.
     */
    private static final int TIME_OUT = 180000;
    /**
     * Checked as mRetryCount++ < 3, so failures at counts 0, 1 and 2 retry, and the fourth failed
     * request ends in onGetLinkFailed.
     */
    private static final int REQUEST_RETRY_COUNT = 3;
    private static final int MAX_DOWNLOAD_THREAD = 1;
    private static DownloadManager downloadManager;

    /**
     * Lazily created with double-checked locking on the class; every caller shares the same map,
     * list and counter.
     */
    public static DownloadManager getInstance() {
        if (downloadManager == null) {
            synchronized (DownloadManager.class) {
                if (downloadManager == null) {
                    downloadManager = new DownloadManager();
                }
            }
        }
        return downloadManager;
    }

    /**
     * Enables transactions on the shared database helper and starts with an empty task list.
     */
    private DownloadManager() {
        dbUtils = ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance());
        dbUtils.configAllowTransaction(true);
        if (downInfoList == null) {
            downInfoList = new ArrayList<>();
        }
    }

    /**
     * 请求视频资源
     */
    void getM3U8Link(final Chapter chapter, @NonNull final Handler handler) {
        // Resets the counter before the first attempt so retries left over from an earlier chapter
        // do not count.
        mRetryCount = 0;
        doRequest(chapter, handler);
    }

    private void doRequest(final Chapter chapter, @NonNull final Handler handler) {
        // Each attempt builds a new request; the returned Call replaces the map entry for the
        // chapter once requestVideoLink returns.
        okhttp3.Call call = new VideoApi().requestVideoLink(TIME_OUT, chapter, new Callbacks.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                if (response == null || chapter == null) {
                    return;
                }
                // The stop methods leave a cancelled call in the map, so its late answer is
                // dropped here. Otherwise the entry is cleared and the response parsed, also when
                // no entry exists.
                if (resCallMap.containsKey(chapter.getId())) {
                    if (resCallMap.get(chapter.getId()).isCanceled()) {
                        return;
                    }
                    resCallMap.remove(chapter.getId());
                }
                onGetLink(response, chapter, handler);
            }

            @Override public void onFailure(String errorCode, String errorMessage) {
                // Cancellation is seen either through the stored Call or through an error code of
                // Canceled in any letter case. It is only logged, so a paused chapter is not
                // retried or reported failed.
                if ((resCallMap.containsKey(chapter.getId()) && resCallMap.get(chapter.getId()).isCanceled())
                        || "Canceled".equalsIgnoreCase(errorCode)) {
                    Log.i(TAG, "onBusinessFailed: " + errorCode);
                } else {
                    if (mRetryCount++ < REQUEST_RETRY_COUNT) {
                        doRequest(chapter, handler);
                    } else {
                        onGetLinkFailed(errorCode, handler, chapter);
                    }
                }
            }
        });
        resCallMap.put(chapter.getId(), call);
    }

    static String getSavePath(Chapter model, String path) throws Exception {
        return getCorrectPath(model.getCourseId(), model.getId(), path);
    }

    /**
     * path is the storage-location setting as a number in text, not a directory. Empty text uses
     * external storage plus the app data path. SECONDARY uses the internal path plus the app data
     * path, or the default when it is null. PRIMARY uses the external path plus the app data path
     * and returns null when that path is null. Any other number uses the external storage root,
     * and non-numeric text falls back to the default. In each case, buildDirectoryPath joins
     * courseId and chapterId on.
     */
    public static String getCorrectPath(String courseId, String chapterId, String path) {
        String targetPath = null;
        String basePath = StorageUtils.getAppExternalDataPath();
        String defaultDownloadPath = Environment.getExternalStorageDirectory() + basePath;
        if (TextUtils.isEmpty(path)) {
            targetPath = FileUtils.buildDirectoryPath(defaultDownloadPath, courseId, chapterId);
            return targetPath;
        } else {
            try {
                // Example: path abc throws NumberFormatException here, and the catch returns the
                // default directory.
                Integer type = Integer.valueOf(path);
                if (type == AppPreferences.STORAGE_LOCATION_SECONDARY) {
                    //内部存储器
                    String internalPath = StorageUtils.getInternalPath();
                    String baseDir = null;
                    if (internalPath != null) {
                        baseDir = internalPath + basePath;
                    } else {
                        baseDir = defaultDownloadPath;
                    }
                    targetPath = FileUtils.buildDirectoryPath(baseDir, courseId, chapterId);
                } else if (type == AppPreferences.STORAGE_LOCATION_PRIMARY) {
                    //外部存储器
                    String externalPath = StorageUtils.getExternalPath();
                    // Leaving targetPath null here is how download and downloadNextTs detect an
                    // unavailable location and call processStorageError.
                    if (externalPath != null) {
                        targetPath = FileUtils.buildDirectoryPath(externalPath + basePath, courseId, chapterId);
                    }
                } else {
                    targetPath = FileUtils.buildDirectoryPath(Environment.getExternalStorageDirectory() + "/", courseId, chapterId);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                targetPath = FileUtils.buildDirectoryPath(defaultDownloadPath, courseId, chapterId);
            }
            return targetPath;
        }
    }

    /**
     * 保存对应章节的解密key
     *
     * @param cid 章节id
     * @param key 解密key
     */
    private void saveChapterConfig(String cid, String key) {
        // Stored in the getEncryptChapterPrefs store under the chapter id; a response without key
        // stores the empty string that optString returns.
        CtoApplication.getInstance().getEncryptChapterPrefs().putString(cid, key);
    }

    /**
     * response is the error code from onFailure. It is shown as a toast, or a formatted
     * request_resource_fail string when empty; a failing toast is only printed, so the Handler
     * still gets the error message.
     */
    private void onGetLinkFailed(String response, @NonNull Handler handler, Chapter m3u8Video) {
        try {
            if (!TextUtils.isEmpty(response)) {
                ViewUtils.showToastText(CtoApplication.getInstance(), response);
            } else {
                ViewUtils.showToastText(CtoApplication.getInstance(), String.format(CtoApplication.getInstance().getString(R.string.request_resource_fail), 200));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendErrorMsg(handler, m3u8Video, response);
    }

    private void sendErrorMsg(@NonNull Handler handler, Chapter m3u8Video, String response) {
        // The message is sent even if filling the Bundle throws, for example on a null chapter,
        // just without data; a non-null chapter is given state 5 before being parcelled.
        Message msg = handler.obtainMessage(GET_DOWNLOAD_RES_ERROR);
        try {
            Bundle bundle = new Bundle();
            m3u8Video.setState(5);
            bundle.putParcelable("chapter_request_failure", m3u8Video);
            msg.setData(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.sendMessage(msg);
    }

    private void onGetLink(JSONObject response, Chapter chapter, @NonNull Handler handler) {
        try {
            String key = response.optString("key");
            // lowUrl is required: getString throws when it is missing and the catch reports an
            // error, while the other fields are read only when present.
            String lowUrl = response.getString("lowUrl");
            String highUrl = null;
            if (response.has("highUrl")) {
                highUrl = response.getString("highUrl");
            }
            String imgUrl = null;
            if (response.has("imgUrl")) {
                imgUrl = response.getString("imgUrl");
            }
            String chapterIndex = null;
            if (response.has("chapterIndex")) {
                chapterIndex = response.getString("chapterIndex");
            }
            String totalCount = null;
            if (response.has("totalCount")) {
                totalCount = response.getString("totalCount");
            }
            String lecName = null;
            if (response.has("lecName")) {
                lecName = response.getString("lecName");
            }
            // Each optional field updates both the passed chapter and its copy in DownloadQueue,
            // looked up by the numeric chapter id; a missing cache entry or non-numeric id throws
            // into the error path.
            if (!TextUtils.isEmpty(imgUrl)) {
                chapter.setImg_url(imgUrl);
                DownloadQueue.getInstance().getChapterMap()
                        .get(Integer.valueOf(chapter.getId())).setImg_url(imgUrl);
            }
            if (!TextUtils.isEmpty(chapterIndex)) {
                chapter.setIndexInCoursedetail(Integer.valueOf(chapterIndex));
                DownloadQueue.getInstance().getChapterMap()
                        .get(Integer.valueOf(chapter.getId())).setIndexInCoursedetail(Integer.valueOf(chapterIndex));
            }
            if (!TextUtils.isEmpty(totalCount)) {
                chapter.setChapterTotalCount(totalCount);
                DownloadQueue.getInstance().getChapterMap()
                        .get(Integer.valueOf(chapter.getId())).setChapterTotalCount(totalCount);
            }
            if (!TextUtils.isEmpty(lecName)) {
                chapter.setCourseAuthor(lecName);
                DownloadQueue.getInstance().getChapterMap()
                        .get(Integer.valueOf(chapter.getId())).setCourseAuthor(lecName);
            }
            // The key is saved before the DownloadQueue writes below, which can still throw into
            // the error path.
            saveChapterConfig(chapter.getId(), key);
            // highUrl wins when present and falls back to lowUrl, and the chosen link is stored
            // through setLowUrl; for example, a response with only lowUrl stores that lowUrl.
            if (TextUtils.isEmpty(highUrl)) {
                highUrl = lowUrl;
            }
            chapter.setLowUrl(highUrl);
            chapter.setUser_id(Constant.getUserId());

            // Unlike the optional fields, these two map writes run on every response, so the
            // chapter must be in DownloadQueue's map for any link request to reach
            // GET_DOWNLOAD_RES.
            DownloadQueue.getInstance().getChapterMap()
                    .get(Integer.valueOf(chapter.getId())).setLowUrl(highUrl);
            DownloadQueue.getInstance().getChapterMap()
                    .get(Integer.valueOf(chapter.getId())).setUser_id(Constant.getUserId());
            Message msg = handler.obtainMessage(GET_DOWNLOAD_RES);
            Bundle bundle = new Bundle();
            bundle.putParcelable("chapter", chapter);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Exception e) {
            // The parse failure is written to the download log first; a logging failure is only
            // printed, and the error message is still sent with the exception text.
            try {
                LogWriterManager.getInstance()
                        .writeDownloadLog("200", "https://api.example/api/app.php?do=video&m=video", e.getMessage())
                        .closeDownloadLog();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            sendErrorMsg(handler, chapter, e.getMessage());
        }
    }

    /**
     * 保存下载的课程数据
     */
    void saveDownInfo(List<String> urls, Chapter chapter) throws Exception {
        // An empty urls list saves nothing.
        int urlSize = urls.size();
        String userId = CtoApplication.getInstance().getNormalPrefs().getUserId();
        //选择重复解析不做操作 否则新插入一条记录 （这种value中加个userid）
        ArrayList<DownInfo> downInfos = new ArrayList<>();
        String courseId = chapter.getCourseId();
        String lessonId = chapter.getId();
        downInfos.clear();
        // Rows are looked up by chapter id and the user id from normal preferences. If any exist,
        // the method returns without saving, so parsing the same chapter twice for one user adds
        // no rows.
        List<DownInfo> savedInfos = dbUtils.findAll(Selector.from(DownInfo.class)
                .where("course_small_id", "=", chapter.getId())
                .and("user_id", "=", userId));
        if (savedInfos == null || savedInfos.size() == 0) {
            for (int i = 0; i < urlSize; i++) {
                DownInfo info = new DownInfo();
                String downloadUrl = urls.get(i);
                info.setDownloadUrl(downloadUrl);
                info.setCourseId(courseId);
                info.setCourse_small_id(lessonId);
                info.setUser_id(userId);
                downInfos.add(info);
            }
            if (downInfos.size() > 0) {
                // The same rows go to the database and to DownloadQueue together.
                dbUtils.saveOrUpdateAll(downInfos);
                DownloadQueue.getInstance().addDownInfos(downInfos);
            }
        }
    }

    public void download(String url, Chapter model) throws Exception {
        String fullPath = null;
        try {
            // A null path means the chosen storage is unavailable, so the chapter is marked and
            // broadcast as failed and no download starts. If resolving the path throws instead,
            // fullPath stays null and downloadNextTs resolves it again.
            fullPath = getFullPath(model, model.getFileSavePath());
            if (fullPath == null) {
                processStorageError(model);
                return;
            }
            createNoMediaFile(fullPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadNextTs(model, url, fullPath);
    }

    private void processStorageError(Chapter model) {
        try {
            // States below 5 become 8, and states 5 and above are kept; only the state column of
            // the row with this lessonId is written.
            if (model.getState() < 5) {
                model.setState(8);
            }
            dbUtils.update(model, WhereBuilder.b("lessonId", "=", model.getId()), "state");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction("cto51.enterprise.download_handler_fail_cast_action");
        intent.putExtra("chapter_data", model);
        intent.putExtra("time", System.currentTimeMillis());
        // sendBroadcastSync runs the registered receivers before returning; each receives the
        // chapter and a timestamp.
        LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcastSync(intent);
    }

    void downloadNextTs(Chapter model, String eachUrl, String tempPath) {
        try {
            if (tempPath == null) {
                tempPath = getFullPath(model, model.getFileSavePath());
                if (tempPath == null) {
                    processStorageError(model);
                    return;
                }
                createNoMediaFile(tempPath);
            }
            DownloadProgressCallBack progressCallBack = new DownloadProgressCallBack<File>(model, eachUrl, tempPath);
            // The target file is tempPath plus the URL's last segment with its leading slash; for
            // example, .../v/001.ts adds /001.ts. Downloads resume from partial files, and
            // renaming is off for .ts URLs and on for all others. Any exception is printed and no
            // task is added.
            addNewDownload(eachUrl, tempPath + eachUrl.substring(eachUrl.lastIndexOf("/")), true, eachUrl.endsWith(".ts") ? false : true, model, progressCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String getFullPath(Chapter model, String path) throws Exception {
        return getSavePath(model, path);
    }

    /**
     * 判断该路径下已有的文件数是否满足章节所需数量
     */
    boolean isEnableToPath(Chapter model, String path) {
        // Returns false only when the chapter has a positive size, its directory exists, and
        // either the listing fails or the file count plus one is below the size. Example: size 10
        // with 8 files gives 9 < 10, so false; with 9 files it is true. A missing directory counts
        // as enough.
        if (model.getSize() > 0) {
            //有数据
            File file = new File(path);
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    if (files.length + 1 < model.getSize()) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    private void stopHttp(Chapter m3u8Video) throws Exception {
        // Only the first matching row is used, and only for its chapter id, so the whole chapter
        // is removed from memory and DownloadQueue.
        List<DownInfo> infoList = dbUtils.findAll(Selector.from(DownInfo.class)
                .where("course_small_id", "=", m3u8Video.getId())
                .and("user_id", "=", Constant.getUserId()));
        if (infoList != null && infoList.size() > 0) {
            // removeDownload also clears the chapter from DownloadQueue, unlike forceStopHttp,
            // which only cancels tasks in memory. The state is set even when no rows exist.
            removeDownload(infoList.get(0).getCourse_small_id());
        }
        m3u8Video.setState(2);
        dbUtils.update(m3u8Video, WhereBuilder.b("lessonId", "=", m3u8Video.getId()), "state");
    }

    private void forceStopHttp(Chapter m3u8Video) throws Exception {
        // Counts this user's rows for the chapter; a zero count skips task cancellation, but the
        // state is still set to 2.
        long num = dbUtils.count(Selector.from(DownInfo.class)
                .where("course_small_id", "=", m3u8Video.getId())
                .and("user_id", "=", Constant.getUserId()));
        if (downInfoList != null && num > 0) {
            forceRemove(m3u8Video.getId());
        }
        m3u8Video.setState(2);
        dbUtils.update(m3u8Video, WhereBuilder.b("lessonId", "=", m3u8Video.getId()), "state");
    }

    void stopHttp(String lessonId) throws Exception {
        // Throws to the caller if no Chapter row has this lessonId, before reaching the cancel
        // below.
        stopHttp(dbUtils.findById(Chapter.class, lessonId));
        // A link still being fetched is cancelled too, so its answer does not mark the paused
        // chapter failed.
        if (resCallMap.containsKey(lessonId)) {
            resCallMap.get(lessonId).cancel();
        }
    }

    void forceStopHttp(String lessonId) throws Exception {
        Chapter m3u8Video = dbUtils.findById(Chapter.class, lessonId);
        forceStopHttp(m3u8Video);
        // The cancelled Call stays in resCallMap, so doRequest's callbacks can see it was
        // cancelled and drop its result.
        if (resCallMap.containsKey(lessonId)) {
            resCallMap.get(m3u8Video.getId()).cancel();
        }
    }

    /**
     * 创建隐藏文件
     */
    private void createNoMediaFile(String tempPath) {
        // Creates the directory tree if needed and an empty .nomedia file, which the Android media
        // scanner uses to skip the directory. The name is appended to tempPath as is, and any
        // error is only printed.
        try {
            File dir = new File(tempPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File noMediaFile = new File(tempPath + ".nomedia");
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个下载任务
     */
    private void addNewDownload(String url, final String target, boolean autoResume, boolean autoRename, Chapter model, DownloadProgressCallBack<File> callback) throws Exception {
        // Each task gets its own HttpUtils configured with one request thread, three retries and
        // the 180-second timeouts.
        HttpUtils utils = new HttpUtils();
        utils.configRequestThreadPoolSize(MAX_DOWNLOAD_THREAD);
        utils.configRequestRetryCount(3);
        utils.configTimeout(TIME_OUT);
        utils.configSoTimeout(TIME_OUT);
        DownInfo info = new DownInfo();

        // The callback receives the DownInfo before the download starts; its course ids and
        // handler are filled in after download returns.
        callback.setInfo(info);
        com.lidroid.xutils.http.HttpHandler<File> handler = utils.download(url, target, autoResume, autoRename, callback);
        info.setCourseId(model.getCourseId());
        info.setCourse_small_id(model.getId());
        info.setHandler(handler);


        info.setState(4);
        // Adding to downInfoList is what lets forceRemove find and cancel the task by chapter id;
        // this DownInfo is not written to the database.
        downInfoList.add(info);
    }

    void removeDownload(String lessonId) {
        forceRemove(lessonId);
        try {
            // DownloadQueue entries are cleared after the tasks in memory are cancelled; a
            // non-numeric lessonId fails only the chapter removal.
            DownloadQueue.getInstance().removeDownInfos(lessonId);
            DownloadQueue.getInstance().removeChapter(Integer.parseInt(lessonId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels and drops every in-memory task whose course_small_id equals lessonId, using the
     * iterator so removal during the loop is allowed. An exception, such as one from a null id, is
     * printed and stops the loop early.
     */
    private void forceRemove(String lessonId) {
        try {
            Iterator<DownInfo> iterator = downInfoList.iterator();
            while (iterator.hasNext()) {
                DownInfo info = iterator.next();
                if (info.getCourse_small_id().equals(lessonId)) {
                    cancelDownload(info);
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void cancelDownload(DownInfo info) throws Exception {
        com.lidroid.xutils.http.HttpHandler<File> handler = info.getHandler();
        // A missing or already cancelled handler is skipped.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
    }
}

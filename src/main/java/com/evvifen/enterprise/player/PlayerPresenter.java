/*
 * Decides how a chapter is played and routes the outcome to a PlayerView, to a PlayUrlCallback, or
 * straight to a started PlayerActivity. A downloaded chapter (state 3) gets a local intent at
 * once. Any other chapter goes through VideoApi.requestVideoLink, whose JSON carries lowUrl,
 * highUrl and an encrypted key that CompositeCipher decrypts with the chapter id and version 1.
 * The network type and the mobile-data preference then decide whether the URLs are passed on, a
 * confirm dialog is shown, or the player quits. Shared fields keep one loading dialog and one
 * error dialog at a time, carry the decrypted key between local lookup, key fetch and retry, and
 * collect paged chapter lists. The presenter also verifies the learning code and saves its state
 * on a background executor.
 */
package com.evvifen.enterprise.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.foundation.crypto.cipher.impl.CompositeCipher;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.Logger;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.PlayPermissionUtils;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.evvifen.enterprise.views.dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class PlayerPresenter implements PlayerContract.ChapterActions {

    /**
     * Used for dialogs, strings and intents; quitPlayer sets it to null once a view is attached.
     */
    private Context context;
    private final VideoApi videoApi = new VideoApi();
    private PlayerContract.PlayerView view;

    private final ArrayList<Chapter> chapterList = new ArrayList<>();
    /**
     * When true, playOnline shows no loading dialog and startPlayerActivity hands the intent to
     * listener instead of starting the activity.
     */
    private boolean callbackMode;
    /**
     * Receives play intents (callback mode and preparePlay) and code "-3" limit errors; it may be
     * null, and every use checks for that.
     */
    private PlayerContract.PlayUrlCallback listener;
    /**
     * Kept so showErrorDialog can cancel the previous notice before showing a new one.
     */
    private Dialog errorDialog;
    /**
     * Reused while still showing, so repeated playOnline calls do not stack loading dialogs.
     */
    private LoadingDialog playingDialog;
    /**
     * Holds the text decrypted from the stored or fetched key; playLocalChapter resets it, and
     * both the playLocalFile callback and retryPlay pass it on as the key argument.
     */
    private String playUrl;

    /**
     * Without a view every view notification is skipped, and callbackMode stays false, so online
     * play starts PlayerActivity itself.
     */
    public PlayerPresenter(Context context) {
        this.context = context;
    }

    /**
     * The view receives the notifications; listener stays null, so preparePlay drops local intents
     * and limit errors only suppress the dialog.
     */
    PlayerPresenter(Context context, PlayerContract.PlayerView view) {
        this.context = context;
        this.view = view;
    }

    public PlayerPresenter(Context context, boolean callbackMode,
                           PlayerContract.PlayUrlCallback listener,
                           PlayerContract.PlayerView view) {
        this.context = context;
        this.callbackMode = callbackMode;
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void playChapter(Chapter chapter, boolean bool) {
        if (chapter.getState() == 3) {    // 已下载
            Intent in = buildLocalIntent(chapter, bool, null);
            in.putExtra("from_download_extra", true);
            PlayPermissionUtils.startPlayIfAllowed(context, chapter, in);
        } else {
            playOnline(chapter, bool);
        }
    }

    @Override
    public void preparePlay(Chapter chapter, boolean bool) {
        // Unlike playChapter, the local intent is not started here: it gets the play-enabled extra
        // and goes to listener, and it is dropped when there is no listener.
        if (chapter.getState() == 3) {    // 已下载
            Intent in = buildLocalIntent(chapter, bool, null);
            in = PlayPermissionUtils.putPlayEnabledExtra(context, chapter, in);

            if (listener != null) {
                listener.onPlayIntent(in);
            }

        } else {
            playOnline(chapter, bool);
        }
    }

    @Override
    public void requestPlayUrls(final Chapter chapter) {
        showViewLoading();
        videoApi.requestVideoLink(60 * 1000, chapter, new Callbacks.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json != null) {
                    onVideoLinkLoaded(json, chapter.getId());
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                if (!handleLimitError(msg, code)) {
                    showErrorDialog(msg);
                }
            }
        });
    }

    private void showViewLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    /**
     * 处理错误码为-3的错误
     *
     * @param message 提示消息
     * @param code    错误码
     * @return 处理完成，返回true
     */
    private boolean handleLimitError(String message, String code) {
        boolean handled = false;
        // Only code "-3" counts; it is handled even with no listener, so the caller then shows no
        // dialog. Example: code "-3" calls onPlayLimitError and returns true, while code "-1"
        // returns false.
        if (!TextUtils.isEmpty(code) && "-3".equals(code)) {
            if (listener != null) {
                listener.onPlayLimitError(message, code);
            }
            handled = true;
        }
        return handled;
    }

    /** 点播播放时，展示加载对话框 */
    private void playOnline(final Chapter chapter, final boolean bool) {
        //启动Dialog
        if ((playingDialog == null || !playingDialog.isShowing()) && !callbackMode) {
            // Shown only when none is showing and not in callback mode; dismissLoading cancels it
            // on both the success and failure paths.
            playingDialog = DialogUtils.showLoading(context, context.getString(R.string.dlg_loading_content));
        }
        showViewLoading();
        // The 60-second timeout is in milliseconds; the dialog is dismissed before the failure is
        // routed, so a "-3" error leaves no dialog on screen.
        videoApi.requestVideoLink(60 * 1000, chapter, new Callbacks.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                onPlayInfoLoaded(json, chapter, bool);
            }

            @Override
            public void onFailure(String msg, String code) {
                dismissLoading();
                if (!handleLimitError(msg, code)) {
                    showErrorDialog(msg);
                }
            }
        });
    }

    /** 视频信息加载完成 */
    private void onPlayInfoLoaded(JSONObject json, Chapter chapter, boolean bool) {
        // A null JSON is not filtered earlier, so it leads to the same notice as a lost network.
        dismissLoading();
        if (SystemUtils.isNetworkAvailable(CtoApplication.getInstance()) && json != null) {
            startPlayerActivity(json, chapter, bool);
        } else {
            showNetworkError();
        }
    }

    /** 请求视频相关信息成功，将清晰度对应视频链接和相关参数传递到PlayerActivity */
    private void startPlayerActivity(JSONObject json, Chapter chapter, boolean bool) {
        // The chapter keeps both quality URLs and travels in the intent as CHAPTER_KEY, so
        // PlayerActivity reads the URLs from it.
        String enKey = json.optString("key");
        chapter.setLowUrl(json.optString("lowUrl"));
        chapter.setHighUrl(json.optString("highUrl"));

        byte version = 1;
        CompositeCipher enCipher = new CompositeCipher();
        // Decrypted with the chapter id and version 1, the same parameters used for every key in
        // this class.
        String key = enCipher.decrypt(enKey, chapter.getId(), version);

        Intent in = buildOnlineIntent(chapter, bool, key);
        // In callback mode the intent goes to listener and nothing is started if there is none.
        if (!callbackMode) {
            context.startActivity(in);
        } else {
            if (listener != null) {
                listener.onPlayIntent(in);
            }
        }
    }

    /** 提示当前没有网络连接 */
    private void showNetworkError() {
        // Not cancelable, so the only way out is OK, which quits the player.
        DialogUtils.showNotice(context, context.getString(R.string.dlg_network_fail_title), new DialogUtils.OkCallback() {
            @Override
            public void onOk() {
                quitPlayer();
            }
        }).setCancelable(false);
    }

    private void dismissLoading() {
        if (playingDialog != null && playingDialog.isShowing()) {
            playingDialog.cancel();
        }
    }

    /**
     * LAST_POSTION resumes playback: a finish rate of "100" restarts at 0, while for example
     * "45.5" with lastTime "120" resumes at 120.
     */
    private Intent buildLocalIntent(Chapter chapter, boolean playEnable, String key) {
        Intent in = new Intent(context, PlayerActivity.class)
                .putExtra("content_key", key)
                .putExtra("content_local", true)
                .putExtra("CHAPTER_PLAY_ENABLE", playEnable)
                .putExtra("CHAPTER_KEY", chapter);

        if (FormatUtils.parseFloat(chapter.getFinishRate()) != 100) {
            in.putExtra("LAST_POSTION", FormatUtils.parseInteger(chapter.getLastTime()));
        } else {
            in.putExtra("LAST_POSTION", 0);
        }
        return in;
    }

    /**
     * Same extras as the local intent, with content_local false and the decrypted key attached.
     */
    private Intent buildOnlineIntent(Chapter chapter, boolean bool, String key) {
        Intent in = new Intent(context, PlayerActivity.class)
                .putExtra("content_local", false)
                .putExtra("CHAPTER_PLAY_ENABLE", bool)
                .putExtra("CHAPTER_KEY", chapter)
                .putExtra("content_key", key);

        if (FormatUtils.parseFloat(chapter.getFinishRate()) != 100) {
            in.putExtra("LAST_POSTION", FormatUtils.parseInteger(chapter.getLastTime()));
        } else {
            in.putExtra("LAST_POSTION", 0);
        }
        return in;
    }

    /** 展示播放出错的信息, 信息过滤 */
    private void showErrorDialog(final String msg) {
        dismissLoading();
        try {
            // An empty message and one specific permission message produce neither a dialog nor
            // onResourceFailed; the network check below still runs.
            if (!TextUtils.isEmpty(msg) && !"没有该课程的学习权限".equals(msg)) {
                // 数据请求失败时，需要通知Activity
                notifyResourceFailed();
                // 展示错误提示, 只展示一个对话框
                dismissErrorDialog();
                // OK acts only for the other-device login message, opening SignInActivity and then
                // quitting; for any other message it only closes the notice.
                errorDialog = DialogUtils.showNotice(context, msg, new DialogUtils.OkCallback() {
                    @Override
                    public void onOk() {
                        // 当前账户在其它设备登录时，点击确定按钮跳转到登录界面，重新登录
                        if ("您已经在其它设备登录，请退出其他设备后重新登录才能在该设备观看视频".equals(msg)) {
                            Intent intent = new Intent(context, SignInActivity.class);
                            context.startActivity(intent);
                            quitPlayer();
                        }
                    }
                });
                errorDialog.setCancelable(false);
            }
            // Independent of the branch above, so with no network both the error notice and the
            // network notice can appear.
            if (!SystemUtils.isNetworkAvailable(CtoApplication.getInstance())) {
                showNetworkError();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.cancel();
        }
    }

    /** 点播数据加载完毕，基于判断+提示，通知PlayerView  */
    private void onVideoLinkLoaded(JSONObject json, String chapterId) {
        // Order of checks: no network shows the notice, Wi-Fi plays, mobile depends on the
        // setting, and any other connection type shows the notice.
        dismissLoading();

        // 提示当前无网络连接
        if (!SystemUtils.isNetworkAvailable(CtoApplication.getInstance())) {
            showNetworkError();
            return;
        }

        if (SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
            // Wi-Fi环境，直接播放点播资源
            notifyPlayUrls(json, chapterId);

        } else if (SystemUtils.isMobileConnected(CtoApplication.getInstance())) {
            // 移动网络环境，受用户设置限制
            boolean canPlayBySetting = CtoApplication.getInstance().getConfigPrefs().isMobileNetworkPlayAllowed();
            if (canPlayBySetting) {
                notifyPlayUrls(json, chapterId);
            } else {
                // With a view attached, the view decides about mobile play (false is passed);
                // without one the presenter asks the user itself.
                if (view != null) {
                    view.onResourcesGotButNetLimited(false);
                } else {
                    confirmMobilePlay(json, chapterId);
                }
            }

        } else {
            showNetworkError();
        }

    }

    /** 通知PlayerView，点播数据已加载完毕并支持播放, 可分别播放不同清晰度视频 */
    private void notifyPlayUrls(JSONObject json, String chapterId) {
        // Decrypts the key with the chapter id and version 1 and hands the view both quality URIs
        // together with it.
        String enKey = json.optString("key");
        CompositeCipher enCipher = new CompositeCipher();
        String key = enCipher.decrypt(enKey, chapterId, (byte) 1);
        if (view != null) {
            view.onPlay(Uri.parse(json.optString("lowUrl")),
                    Uri.parse(json.optString("highUrl")),
                    key);
        }
    }

    /** 移动网络环境，展示提示对话框 */
    private void confirmMobilePlay(final JSONObject json, final String chapterId) {

        // OK plays the fetched URLs; the Cancel button and dismissing the dialog both send
        // onPlayCancel.
        ConfirmDialog od = new ConfirmDialog(context,
                context.getString(R.string.confirm),
                context.getString(R.string.notice_play_video_online),
                context.getString(R.string.ok),
                context.getString(R.string.not),
                new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {
                        // 继续播放在线视频
                        notifyPlayUrls(json, chapterId);
                    }

                    @Override
                    public void onClickCancelButton() {
                        // 不播放，通知PlayerView
                        if (view != null) {
                            view.onPlayCancel();
                        }
                    }
                });

        od.setCancelCallback(new ConfirmDialog.CancelCallback() {
            @Override
            public void onCancel() {
                // 不播放，通知PlayerView
                if (view != null) {
                    view.onPlayCancel();
                }
            }
        });

        od.show();
        // Made non-cancelable after show, so outside taps do not close it.
        od.setCancelable(false);
    }

    /** 点播数据请求失败，通知PlayerView */
    private void notifyResourceFailed() {
        if (view != null) {
            view.onResourceFailed();
        }
    }

    @Override
    public void loadChapterList(final int page, final Chapter chapter) {
        // Page 1 replaces chapterList and later pages append to it; VideoApi reports page info
        // before the data. Example: page 1 with 10 items, then page 2 with 5, gives the view a
        // list of 15.
        videoApi.requestChapterList(Constant.getUserId(), chapter, page,
                new Callbacks.ProgressCallback<ArrayList<Chapter>>() {
                    @Override
                    public void onSuccess(ArrayList<Chapter> data) {

                        if (data != null) {

                            // 第一页读取数据为0时认为视频选集没有数据
                            if (data.size() == 0 && page == 1) {
                                chapterList.clear();
                            } else {
                                if (page == 1) {
                                    chapterList.clear();
                                }
                                chapterList.addAll(data);
                            }
                            // The same list instance is passed on every call, so the view sees
                            // later changes to it.
                            view.onGetList(chapterList);

                        } else {
                            chapterList.clear();
                            view.onGetList(chapterList);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFailure(String msg, String code) {
                        if (!handleLimitError(msg, code)) {
                            view.onListLoadFail();
                        }
                    }

                    @Override
                    public void onProgress(int page, int itemTotal, int pageTotal) {
                        view.onPageInfo(itemTotal, pageTotal);
                    }
                });
    }

    @Override
    public void playLocalChapter(Chapter chapter) {
        // Reset so a key from a previous chapter is never reused when neither preference holds
        // one.
        playUrl = null;     // 先复位

        String chapterId = chapter.getId();
        // The encrypted-chapter preferences are checked first and the chapter config preferences
        // second; whichever value is found is decrypted with the chapter id.
        String enKey = CtoApplication.getInstance().getEncryptChapterPrefs().getString(chapterId, null);
        if (TextUtils.isEmpty(enKey)) {
            String en = CtoApplication.getInstance().getChapterConfigPrefs().getStringValue(chapterId);
            if (!TextUtils.isEmpty(en)) {
                CompositeCipher enCipher = new CompositeCipher();
                playUrl = enCipher.decrypt(en, chapterId, (byte) 1);
            }
        } else {
            CompositeCipher enCipher = new CompositeCipher();
            playUrl = enCipher.decrypt(enKey, chapterId, (byte) 1);
        }

        // A usable key plays the local file; otherwise the key is fetched online first.
        if (SystemUtils.isValidString(playUrl)) {
            playLocalFile(chapter);

        } else {
            fetchPlayKey(chapter);
        }
    }

    /** 播放本地视频, 数据已本地化 */
    private void playLocalFile(final Chapter chapter) {
        // The callback receives the path of the rewritten playlist, and the same file URI is used
        // for both qualities.
        Callbacks.Callback<String> callback = new Callbacks.Callback<String>() {
            @Override
            public void onSuccess(String path) {
                notifyPlayFile(playUrl, Uri.fromFile(new File(path)));
            }

            @Override
            public void onFailure(String msg, String code) {
                showReadFailedDialog();
            }
        };
        // Exceptions thrown while starting the rewrite lead to the same read-failed dialog as a
        // failure reported through the callback.
        final M3u8Localizer m3u8RewritingTask = new M3u8Localizer(callback);
        try {
            m3u8RewritingTask.rewriteChapter(chapter);
        } catch (Exception ex) {
            showReadFailedDialog();
        }
    }

    /** 本地无key，却在播放本地视频，需要点播读取相应的key */
    private void fetchPlayKey(final Chapter chapter) {
        // Saves the encrypted key under the chapter id so the next playLocalChapter finds it in
        // the first preference, then plays only when the fetched key is non-empty; a null JSON
        // does nothing.
        videoApi.requestVideoLink(60 * 1000, chapter, new Callbacks.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json != null) {
                    try {
                        String enKey = json.optString("key");

                        // 保存key到本地
                        CtoApplication.getInstance().getEncryptChapterPrefs().putString(chapter.getId(), enKey);

                        byte version = 1;
                        CompositeCipher enCipher = new CompositeCipher();
                        playUrl = enCipher.decrypt(enKey, chapter.getId(), version);

                        if (SystemUtils.isValidString(enKey)) {
                            playLocalFile(chapter);
                        }
                    } catch (Exception ex) {
                        // Any exception while saving or decrypting the key reports a failed play
                        // and offers a retry.
                        onPlayFailed();
                    }
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                if (!handleLimitError(msg, code)) {
                    onPlayFailed();
                }
            }
        });
    }

    /**
     * The view is told first, then the read-failed dialog offers a retry or quitting.
     */
    private void onPlayFailed() {
        if (view != null) {
            // 播放失败，通知PlayerView
            view.onRequestFailed();
        }
        showReadFailedDialog();
    }

    private void showReadFailedDialog() {
        // OK retries through the online path; the Cancel button and dismissing the dialog both
        // quit.
        ConfirmDialog od = new ConfirmDialog(context,
                context.getString(R.string.confirm),
                context.getString(R.string.read_file_failed),
                context.getString(R.string.ok),
                context.getString(R.string.not),
                new ConfirmDialog.ButtonListener() {

                    @Override
                    public void onClickOKButton() {
                        //重试就按照播放点播的逻辑执行
                        retryPlay();
                    }

                    @Override
                    public void onClickCancelButton() {
                        quitPlayer();
                    }
                });

        od.setCancelCallback(new ConfirmDialog.CancelCallback() {
            @Override
            public void onCancel() {
                quitPlayer();
            }
        });

        od.show();
        od.setCancelable(false);
    }

    /** 视频数据获取失败，播放重试   */
    private void retryPlay() {
        // Without a network there is no retry: a toast is shown and the player quits.
        if (!SystemUtils.isNetworkAvailable(CtoApplication.getInstance())) {
            ViewUtils.showToast(CtoApplication.getInstance(), R.string.network_not_connected, null);
            quitPlayer();
            return;
        }

        // Uses the same network decisions as onVideoLinkLoaded, but passes playUrl to onPlayOnLine
        // and quits when the user refuses mobile play.
        if (SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
            // Wi-Fi环境, 播放点播
            notifyPlayOnline(playUrl);
        } else if (SystemUtils.isMobileConnected(CtoApplication.getInstance())) {
            // 是否有权限使用移动数据
            boolean canPlayBySetting = CtoApplication.getInstance().getConfigPrefs().isMobileNetworkPlayAllowed();
            if (canPlayBySetting) {
                notifyPlayOnline(playUrl);
            } else {
                // 不允许使用移动数据播放，提示用户
                ConfirmDialog od = new ConfirmDialog(context,
                        context.getString(R.string.confirm),
                        context.getString(R.string.notice_play_video_online),
                        context.getString(R.string.ok),
                        context.getString(R.string.not),
                        new ConfirmDialog.ButtonListener() {
                            @Override
                            public void onClickOKButton() {
                                notifyPlayOnline(playUrl);
                            }

                            @Override
                            public void onClickCancelButton() {
                                quitPlayer();
                            }
                        });

                od.setCancelCallback(new ConfirmDialog.CancelCallback() {
                    @Override
                    public void onCancel() {
                        quitPlayer();
                    }
                });

                od.show();
                od.setCancelable(false);
            }
        } else {
            showNetworkError();
        }

        // Reached on every path except the no-network return, so the view is asked for the play
        // list even while a dialog is still waiting for the user.
        notifyPlayListRequested();
    }

    private void notifyPlayListRequested() {
        if (view != null) {
            view.onRequestPlayList();
        }
    }

    private void notifyPlayOnline(String key) {
        if (view != null) {
            view.onPlayOnLine(key);
        }
    }

    private void notifyPlayFile(String key, Uri uri) {
        if (view != null) {
            view.onPlay(uri, uri, key);
        }
    }

    /**
     * The context is cleared only when a view was there to quit.
     */
    private void quitPlayer() {
        if (view != null) {
            // 退出播放器
            view.onQuitButtonPress();
            context = null;
        }
    }

    @Override
    public void requestPlay(final String courseId, String lessonId) {
        // A failed request or a null result is reported as onVerifyFinish, the same as a valid
        // code.
        videoApi.requestCourseVerify(Constant.getUserId(), courseId, lessonId,
                new Callbacks.Callback<BuyState>() {

                    @Override
                    public void onSuccess(BuyState buyState) {
                        if (buyState != null) {
                            handleBuyState(buyState, courseId);
                        } else {
                            notifyVerifyFinish();
                        }
                    }

                    @Override
                    public void onFailure(String msg, String code) {
                        notifyVerifyFinish();
                    }
                });
    }

    private void handleBuyState(BuyState buyState, String courseId) {
        // isExpired is parsed as an integer: 1 shows the invalid-code dialog and any other value
        // finishes verification, for example "0" finishes and saves status 0.
        String isExpired = buyState.isExpired();
        if (!TextUtils.isEmpty(isExpired)) {
            int result = Integer.valueOf(isExpired);

            // 学习码无效
            if (result == 1) {
                showInvalidCodeDialog();
            } else {
                notifyVerifyFinish();
            }

            // 保存学习码相关状态
            if (TextUtils.isDigitsOnly(buyState.getEndDate())) {
                long time = Long.parseLong(buyState.getEndDate());
                saveLearnCodeExpiry(time, courseId);
            }
            // The status is saved whatever the result was.
            saveLearnCodeStatus(result, courseId);
        }
    }

    /** 保存学习码相关状态, verify: 有效或无效状态码 */
    private void saveLearnCodeStatus(final int verify, final String courseId) {
        // Runs on the shared executor; failures are only printed, and the caller is never told.
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChapterStore.getInstance().setDrawbackStatus(courseId, verify);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 保存学习码到期时间 */
    private void saveLearnCodeExpiry(final long time, final String courseId) {
        // Runs on the shared executor; a failure is printed and logged but not reported.
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChapterStore.getInstance().setTimeOutDate(courseId, time);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("保存学习码到期时间失败!");
                }
            }
        });
    }

    /** 请求完毕，判断学习码, 通知PlayerView */
    private void notifyVerifyFinish() {
        if (view != null) {
            view.onVerifyFinish();
        }
    }

    /** 学习码无效，展示提示框 */
    private void showInvalidCodeDialog() {
        // The view learns of the failure before the notice appears; OK then reports the click
        // through onVerifyFailedDialogClick.
        notifyVerifyFailed();
        DialogUtils.showNotice(context, context.getString(R.string.judge_learn_code_invalid),
                new DialogUtils.OkCallback() {
                    @Override
                    public void onOk() {
                        if (view != null) {
                            view.onVerifyFailedDialogClick();
                        }
                    }
                }).setCancelable(false);
    }

    /** 学习码校验失败，通知PlayerView */
    private void notifyVerifyFailed() {
        // Exceptions thrown by the view are caught and printed, so the dialog is still shown.
        try {
            if (view != null) {
                view.onVerifyFailed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

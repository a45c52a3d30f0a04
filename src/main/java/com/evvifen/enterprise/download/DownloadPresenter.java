/*
 * Runs the download management screen: it reads chapter rows through xUtils DbUtils, starts and
 * stops downloads through the DownloadService binder, and reacts to download events from
 * DownloadEventBroadcaster. Slow queries run on ThreadPools.EXECUTOR and store their results in
 * shared fields (courses, chapters, firstDownloadingChapter). Their results then go to the main
 * thread as DownloadHandler messages, which call back into the presenter to update the view. The
 * view's mode picks the refresh path: mode 1 works with courses, mode 2 with chapter lists.
 * bindDownloadService and registerEventReceiver must run before binder calls or events have any
 * effect, and releaseHandler cuts off later results.
 */
package com.evvifen.enterprise.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.StringRes;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.download_choice.DownloadChoiceActivity;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.player.PlayerPresenter;
import com.evvifen.enterprise.receiver.DownloadEventBroadcaster;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * State 3 is what every count and list here treats as a finished download: "unfinished" means
 * state != 3, and a course appears on the course list once it has at least one chapter in state 3.
 */
class DownloadPresenter implements DownloadContract.DownloadPresenter, DownloadEventBroadcaster.DownloadEventListener {
    /**
     * Database helper for chapter and DownInfo rows. It is used both from worker threads and from
     * main-thread paths such as playChapter, updateCounts and refreshFirstChapter.
     */
    private final DbUtils dbManager;
    private final Context context;
    private final DownloadContract.DownloadView view;
    private final DownloadEventBroadcaster eventReceiver;
    /**
     * Volatile because worker tasks read it while the main thread may null it in releaseHandler. A
     * null value means results are no longer wanted.
     */
    private volatile DownloadHandler handler;
    /**
     * Replaced as a whole list by loadDownloadCourses and never changed in place, so applyCourses
     * hands the view one complete snapshot.
     */
    private List<DownloadCourse> courses = new ArrayList<>();
    /**
     * Set on a worker thread by loadChapters and read on the main thread by applyChapters and
     * updateEmptyState. It stays null until the first successful load.
     */
    private List<Chapter> chapters;
    /**
     * unfinishedCount and downloadingCount are filled by updateCounts in mode 2, or forced to 0
     * for a single-course view. They drive updateStatus and the branch that toggleAllDownloads
     * takes.
     */
    private long unfinishedCount;
    private long downloadingCount;
    /**
     * Chapter shown in the header's title and progress bar. loadCourses, onProgressUpdate and
     * refreshFirstChapter overwrite it, from worker threads as well as the main thread.
     */
    private Chapter firstDownloadingChapter;
    /**
     * Set only by serviceConnection. Until the asynchronous bind completes, the guarded calls
     * return early and the unguarded ones fail inside their catch blocks.
     */
    private DownloadService.MyBinder binder;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // binder stays null from construction until the bind from bindDownloadService
            // connects, and again after a disconnect. Every binder call has to cope with that.
            binder = (DownloadService.MyBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
        }
    };
    /**
     * Serializes loadDownloadCourses, so concurrent runs from loadCourses and reloadCourses do not
     * interleave their query sequences.
     */
    private final Object lock = new Object();

    /**
     * The handler is created with Handler's no-argument constructor, which binds it to the Looper
     * of the constructing thread, so the presenter must be created on the main thread for
     * handleMessage to touch the view.
     */
    DownloadPresenter(Context context, DownloadContract.DownloadView view) {
        this.context = context;
        this.view = view;
        this.dbManager = ChapterStore.getInstance().getDbHelper(this.context);
        // Enables transactions on the DbUtils instance from ChapterStore before any query or
        // delete in this class runs.
        this.dbManager.configAllowTransaction(true);
        // Passing this makes the presenter the listener, so broadcast events arrive at
        // onProgressUpdate, onFullUpdate and onSuccess.
        this.eventReceiver = new DownloadEventBroadcaster(this, this.context);
        this.handler = new DownloadHandler(this);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection completes
     * asynchronously, and any failure to start the bind is only logged.
     */
    @Override
    public void bindDownloadService() {
        try {
            Intent intent = new Intent(context, DownloadService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unbindService throws when no bind is active; the catch turns that into a logged stack trace,
     * so calling this without an earlier bind does not crash.
     */
    @Override
    public void unbindDownloadService() {
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerEventReceiver() {
        try {
            eventReceiver.register();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterEventReceiver() {
        try {
            eventReceiver.unregister();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears pending messages before dropping the handler, so queued results are not delivered
     * later. Worker tasks still running afterwards either check for null or end in their catch
     * blocks. A second call throws on the null handler and only logs.
     */
    @Override
    public void releaseHandler() {
        try {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteSelected() {
        view.showLoadingDialog(R.string.deleting_data, false);
        // On the course list (mode 1), the selected ids are course ids. Otherwise they are
        // chapter ids. The outcome is reported through deleteDoneMessage or deleteFailedMessage.
        if (view.getMode() == 1) {
            ThreadPools.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Courses are deleted one at a time; if one throws, the courses before it
                        // are already gone and deleteFailedMessage is sent for the whole batch.
                        deleteAllCourses();
                        sendIfAttached(DownloadHandler.deleteDoneMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendIfAttached(DownloadHandler.deleteFailedMessage);
                    }
                }
            });
        } else {
            ThreadPools.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same partial-failure rule as the course branch: the lessons processed
                        // before an exception stay deleted.
                        deleteAllLessons();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(DownloadHandler.deleteDoneMessage));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(DownloadHandler.deleteFailedMessage));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void deleteCourse(final String courseId) {
        view.showLoadingDialog(R.string.deleting_data, false);
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteCourseData(courseId);
                    sendIfAttached(DownloadHandler.deleteDoneMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendIfAttached(DownloadHandler.deleteFailedMessage);
                }
            }
        });
    }

    @Override
    public void deleteChapter(final String chapterId) {
        view.showLoadingDialog(R.string.deleting_data, false);
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteLessonData(chapterId);
                    sendIfAttached(DownloadHandler.deleteDoneMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendIfAttached(DownloadHandler.deleteFailedMessage);
                }
            }
        });
    }

    @Override
    public void playChapter(String chapterId) {
        try {
            Chapter chapter = dbManager.findById(Chapter.class, chapterId);
            final PlayerPresenter presenter = new PlayerPresenter(context);
            presenter.playChapter(chapter, true);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Chapter> getChapters() {
        return chapters;
    }

    @Override
    public void stopChapter(String chapterId) {
        try {
            if (view.isEditMode()) {
                return;
            }
            binder.stop(chapterId);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.single_stop_failure);
        }
    }

    @Override
    public void resumeChapter(final String chapterId) {
        if (SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
            downloadChapterChecked(chapterId);
        } else if (SystemUtils.isMobileConnected(context)) {
            if (!CtoApplication.getInstance().getConfigPrefs().isMobileDownloadAllowed()) {
                // Both listener methods are empty and no cancel text is passed, so this dialog
                // only informs and starts nothing.
                new ConfirmDialog(context, context.getString(R.string.confirm),
                        context.getString(R.string.config_unable_download_in_mobile_network),
                        context.getString(R.string.sure_text), null, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {

                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            } else {
                // Only the OK button continues the download; cancelling leaves the chapter as it
                // is.
                new ConfirmDialog(context, context.getString(R.string.confirm),
                        context.getString(R.string.download_in_mobile_network),
                        context.getString(R.string.continue_download),
                        context.getString(R.string.dismiss_text), new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {
                        downloadChapterChecked(chapterId);
                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            }
        } else {
            ViewUtils.showToastText(context, context.getString(R.string.network_not_connected));
        }
    }

    @Override
    public void startChapter(final String chapterId) {
        // Same network gating as resumeChapter, ending in forceStartChapter.
        if (SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
            forceStartChapter(chapterId);
        } else if (SystemUtils.isMobileConnected(context)) {
            if (!CtoApplication.getInstance().getConfigPrefs().isMobileDownloadAllowed()) {
                new ConfirmDialog(context, context.getString(R.string.confirm),
                        context.getString(R.string.config_unable_download_in_mobile_network),
                        context.getString(R.string.sure_text), null, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {

                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            } else {
                new ConfirmDialog(context, context.getString(R.string.confirm),
                        context.getString(R.string.download_in_mobile_network),
                        context.getString(R.string.continue_download),
                        context.getString(R.string.dismiss_text), new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {
                        forceStartChapter(chapterId);
                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            }
        } else {
            showToast(R.string.network_not_connected);
        }
    }

    @Override
    public void stopChapters(ArrayList<Chapter> selectedChapters) {
        try {
            binder.multiStop(selectedChapters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openDownloadChoice(String courseId) {
        if (!SystemUtils.isNetworkAvailable(context)) {
            showToast(R.string.network_not_connected);
            return;
        }
        if (courseId == null) {
            return;
        }
        Intent intent = new Intent(context, DownloadChoiceActivity.class);
        try {
            // Takes cover, name and author from the first of the user's chapter rows in this
            // course. If there is none, the screen starts with only the course id.
            DbModelSelector selector = Selector.from(Chapter.class)
                    .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                    .and("courseId", "=", courseId)
                    .select("img_url", "courseName", "courseAuthor");
            DbModel record = dbManager.findDbModelFirst(selector);
            if (record != null) {
                String courseName = record.getString("courseName");
                String courseAuthor = record.getString("courseAuthor");
                String imgUrl = record.getString("img_url");

                intent.putExtra("course_name", courseName);
                intent.putExtra("course_author", courseAuthor);
                intent.putExtra("img_url", imgUrl);
                intent.putExtra("course_id", courseId);
                intent.putExtra("isfrom_detail", false);
                context.startActivity(intent);
            } else {
                intent.putExtra("course_id", courseId);
                intent.putExtra("isfrom_detail", false);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.download_other_fail);
        }
    }

    @Override
    public void toggleAllDownloads() {
        try {
            updateCounts();
            // If anything is in states 0, 1 or 4, this stops every chapter not in states 3, 2, 5
            // or 6. Otherwise, if anything is unfinished, it resumes every chapter not in state 3
            // or 6. updateCounts returns early when the view is not attached, and then the counts
            // from the previous update decide.
            if (downloadingCount > 0) {
                // The pause list leaves out states 3, 2, 5 and 6. It uses the same ordering key as
                // the other chapter queries, so chapters are handed to the binder in display
                // order.
                Selector selector = Selector.from(Chapter.class)
                        .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                        .and("state", "!=", 3)
                        .and("state", "!=", 2)
                        .and("state", "!=", 5)
                        .and("state", "!=", 6)
                        .orderBy("lessonId ASC,indexInCoursedetail ASC,courseId", false);
                List<Chapter> chapters = dbManager.findAll(selector);
                pauseMultiple(chapters);
            } else if (unfinishedCount > 0) {
                // Only a rough availability check; downloadChapters then decides between Wi-Fi, a
                // mobile confirmation, or refusal.
                if (SystemUtils.isNetworkAvailable(context)) {
                    Selector selector = Selector.from(Chapter.class)
                            .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                            .and("state", "!=", 3)
                            .and("state", "!=", 6)
                            .orderBy("lessonId ASC,indexInCoursedetail ASC,courseId", false);
                    List<Chapter> chapters = dbManager.findAll(selector);
                    downloadChapters(chapters);
                } else {
                    showToast(R.string.network_not_connected);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadCourseCounts() {
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int downloadCourseCount = 0;
                int unfinishedChapterCount = 0;
                try {
                    DbModelSelector selector = Selector.from(Chapter.class)
                            .where("user_id", "=", Constant.getUserId())
                            .and("state", "=", 3)
                            .select(new String[]{"courseId"});
                    List<DbModel> result = dbManager.findDbModelAll(selector);
                    if (result != null) {
                        // Rows hold one courseId per finished chapter. For example, A, A, B reduce
                        // to A, B, giving a course count of 2.
                        removeDuplicateCourses(result);
                        downloadCourseCount = result.size();
                    }
                    // Counted with getClientId as the user filter, unlike the getUserId filter
                    // used in the query above.
                    unfinishedChapterCount = countUnfinishedChapters();
                } catch (Exception ignored) {
                } finally {
                    try {
                        Message message = handler.obtainMessage(DownloadHandler.unfinishedCountMessage
                                , downloadCourseCount, -1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("un_finish_chapter_count", unfinishedChapterCount);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void loadChapterCounts() {
        // While the view shows a single course, both counts are forced to 0, so updateStatus shows
        // ALL_SUCCESS without querying.
        if (view.isSingleCourse()) {
            downloadingCount = 0;
            unfinishedCount = 0;
            updateStatus();
        } else {
            updateCounts();
        }
        // With no course id, this counts every unfinished chapter and reports the total as -1.
        // With a course id, it counts that course's finished chapters and reads the total from the
        // first such row. For example, 5 finished rows with chapterTotalCount "12" send arg1 5 and
        // arg2 12.
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Selector selector;
                    int chapterCount = -1;
                    if (view.getCourseId() == null) {
                        selector = Selector
                                .from(Chapter.class)
                                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                                .and("state", "!=", 3);
                    } else {
                        selector = Selector
                                .from(Chapter.class)
                                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                                .and("courseId", "=", view.getCourseId())
                                .and("state", "=", 3);
                        Chapter chapter = dbManager.findFirst(selector);
                        if (chapter != null) {
                            try {
                                // A non-numeric or empty total is ignored and leaves chapterCount
                                // at -1, which the view receives as the total.
                                chapterCount = Integer.parseInt(chapter.getChapterTotalCount());
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                    int downloadedChapterCount = (int) dbManager.count(selector);
                    handler.sendMessage(handler.obtainMessage(DownloadHandler.courseCountMessage,
                            downloadedChapterCount, chapterCount));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the loading dialog is dismissed on failure; the counts shown stay as
                    // they were.
                    notifyLoadFailure();
                }
            }
        });
    }

    @Override
    public void showFirstDownloadingChapter() {
        if (firstDownloadingChapter != null) {
            updateTitle(firstDownloadingChapter.getTitle());
            int totalSize = firstDownloadingChapter.getTotalsize();
            if (totalSize > 0) {
                updateProgress((float) firstDownloadingChapter.getSize() / totalSize * 100);
            }
        } else {
            view.setFixedItemVisible(false);
        }
    }

    @Override
    public void loadCourses() {
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadDownloadCourses();
                    handler.sendMessage(handler.obtainMessage(DownloadHandler.reloadMessage));
                    if (DownloadQueue.getInstance().getChapterCount() == 0) {
                        Selector selector = Selector.from(Chapter.class)
                                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                                .and("state", "!=", 3)
                                .orderBy("lessonId ASC,indexInCoursedetail ASC,courseId", false);
                        firstDownloadingChapter = dbManager.findFirst(selector);
                    } else {
                        Chapter nowChapter = DownloadQueue.getInstance().getActiveChapter();
                        if (nowChapter == null) {
                            // With a non-empty queue but no active chapter, no firstChapterMessage
                            // is sent and the header keeps what it showed before.
                            return;
                        }
                        Selector selector = Selector.from(Chapter.class)
                                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                                .and("state", "!=", 3)
                                .and("lessonId", "=", nowChapter.getId())
                                .orderBy("lessonId ASC,indexInCoursedetail ASC,courseId", false);
                        firstDownloadingChapter = dbManager.findFirst(selector);
                    }
                    if (handler != null) {
                        Message message = handler.obtainMessage(DownloadHandler.firstChapterMessage);
                        Bundle bundle = new Bundle();
                        // The chapter may be null here, in which case firstChapterMessage leaves
                        // the title and progress unchanged.
                        bundle.putParcelable("first_downloading_chapter", firstDownloadingChapter);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void loadChapters(final String courseId) {
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Selector selector;
                    if (courseId == null) {
                        selector = Selector
                                .from(Chapter.class)
                                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                                .and("state", "!=", 3)
                                .orderBy("lessonId ASC,indexInCoursedetail ASC,courseId", false);
                    } else {
                        selector = Selector
                                .from(Chapter.class)
                                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                                .and("courseId", "=", courseId)
                                .and("state", "=", 3)
                                .orderBy("indexInCoursedetail", false);
                    }
                    chapters = dbManager.findAll(selector);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even when the query failed. chapters then keeps its previous value, and
                // applyChapters shows that older list again.
                sendIfAttached(DownloadHandler.chaptersLoadedMessage);
            }
        });
    }

    @Override
    public void onProgressUpdate(final Chapter chapter) {
        if (!view.isVisibleToUser()) {
            return;
        }
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    Message message = handler.obtainMessage(DownloadHandler.chapterUpdateMessage);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("course_id", chapter.getCourseId());
                        bundle.putString("chapter_id", chapter.getId());
                        try {
                            // Re-reads the chapter's row so the size fields are current. If
                            // anything in this block throws, the bundle keeps only the course and
                            // chapter ids, and the message is still sent.
                            Selector selector = Selector.from(Chapter.class)
                                    .where("lessonId", "=", chapter.getId())
                                    .and("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId());
                            firstDownloadingChapter = dbManager.findFirst(selector);
                            int totalSize = firstDownloadingChapter.getTotalsize();
                            float progress = 0f;
                            if (totalSize > 0) {
                                // For example, a size of 512 with a total of 2048 gives 25.0. When
                                // the row reaches 100 or the event reports state 3, the header
                                // moves on to the next chapter: either the first unfinished one
                                // from the database or the queue's first chapter.
                                progress = (float) firstDownloadingChapter.getSize() / totalSize * 100;
                                if (progress >= 100 // 更新为下一个
                                        || chapter.getState() == 3) {
                                    if (DownloadQueue.getInstance().getChapterCount() == 0) {
                                        selector = Selector.from(Chapter.class)
                                                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                                                .and("state", "!=", 3)
                                                .orderBy("lessonId ASC,indexInCoursedetail ASC,courseId", false);
                                        firstDownloadingChapter = dbManager.findFirst(selector);
                                    } else {
                                        firstDownloadingChapter = DownloadQueue.getInstance().getFirstChapter();
                                    }
                                    if (firstDownloadingChapter != null) {
                                        int nextTotalSize = firstDownloadingChapter.getTotalsize();
                                        progress = nextTotalSize > 0 ? (float) firstDownloadingChapter.getSize() / nextTotalSize * 100 : 0f;
                                    }
                                }
                                // The key is set only when the row's total size is positive;
                                // otherwise the handler reads its default of -1.
                                bundle.putFloat("progress", progress);
                            }
                            bundle.putString("chapter_name", firstDownloadingChapter.getTitle());
                            bundle.putParcelable("chapter_data", firstDownloadingChapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        message.setData(bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The message was obtained from the handler, so it goes to that handler even
                    // if releaseHandler has since cleared the field.
                    message.sendToTarget();
                }
            }
        });
    }

    @Override
    public void onFullUpdate() {
        if (view.isVisibleToUser()) {
            refreshAfterChange(true, view.getCourseId());
            updateCounts();
        }
    }

    @Override
    public void onSuccess(Chapter chapter) {
        view.setBadgeCount(-1);
        if (view.isVisibleToUser()) {
            refreshAfterChange(true, view.getCourseId());
            updateCounts();
            view.showStorageSpace();
            if (view.getMode() == 1) {
                loadCourseCounts();
            }
        }
    }

    private void showToast(@StringRes int resId) {
        view.showToastRes(resId);
    }

    private void notifyLoadFailure() {
        // A null handler throws here and is only logged.
        try {
            handler.sendMessage(handler.obtainMessage(DownloadHandler.loadFailedMessage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendIfAttached(int what) {
        // Copies the volatile field once, so the null check and the send both use the same handler
        // even if releaseHandler runs in between.
        DownloadHandler h = handler;
        if (h != null) {
            h.sendMessage(h.obtainMessage(what));
        }
    }

    private void forceStartChapter(String chapterId) {
        // Nothing happens until the service is bound, or while the view is in edit mode.
        if (binder == null || view.isEditMode()) {
            return;
        }
        try {
            binder.forceWaitingToDownload(chapterId);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.single_start_failure);
        }
    }

    private void downloadChapterChecked(String chapterId) {
        // Passes straight to prepareDownload, which checks the chapter's save path before
        // resuming.
        prepareDownload(chapterId);
    }

    private void prepareDownload(String chapterId) {
        // Looks up the chapter by lesson id and user. A missing row fails on the next line and is
        // only logged.
        try {
            Selector selector = Selector.from(Chapter.class)
                    .where("lessonId", "=", chapterId)
                    .and("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId());
            Chapter requiredChapter = dbManager.findFirst(selector);
            String fileName = requiredChapter.getFileSavePath();
            String full_path = DownloadManager.getInstance().getFullPath(requiredChapter, fileName);
            // A null full path ends the attempt with no state change and no message.
            if (full_path == null) {
                return;
            }
            // Resumes only if DownloadManager accepts the path. Otherwise the row is set to state
            // 6 so the list and counts show it as failed instead of retrying.
            if (DownloadManager.getInstance().isEnableToPath(requiredChapter, full_path)) {
                resumeSingle(chapterId);
            } else {
                try {
                    // change download error status
                    requiredChapter.setState(6);
                    dbManager.update(requiredChapter, WhereBuilder.b("lessonId", "=", requiredChapter.getId()), "state");
                    refreshAfterChange(false, null);
                    updateCounts();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeSingle(String chapterId) {
        // Until the service is connected, or while in edit mode, a resume request is dropped
        // silently.
        if (binder == null || view.isEditMode()) {
            return;
        }
        try {
            binder.resume(chapterId);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.single_start_failure);
        }
    }

    private void downloadChapters(final List<Chapter> chapters) {
        // Same network gating as resumeChapter, applied to a whole list and ending in
        // resumeAllChapters.
        if (SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
            resumeAllChapters(chapters);
        } else if (SystemUtils.isMobileConnected(context.getApplicationContext())) {
            if (!CtoApplication.getInstance().getConfigPrefs().isMobileDownloadAllowed()) {
                new ConfirmDialog(context, context.getString(R.string.confirm),
                        context.getString(R.string.config_unable_download_in_mobile_network),
                        context.getString(R.string.sure_text), null, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {
                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            } else {
                new ConfirmDialog(context, context.getString(R.string.confirm),
                        context.getString(R.string.download_in_mobile_network),
                        context.getString(R.string.continue_download),
                        context.getString(R.string.dismiss_text), new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {
                        resumeAllChapters(chapters);
                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            }
        } else {
            showToast(R.string.network_not_connected);
        }
    }

    private void resumeAllChapters(List<Chapter> chapters) {
        // Only the first chapter's save path is checked. If it is unusable, that chapter is set to
        // state 6 and removed, and the rest are resumed. For example, with A, B, C and A's path
        // refused, multiResume receives B, C. The list passed in is changed in place.
        try {
            if (chapters.size() <= 0) {
                return;
            }
            List<Chapter> errorList = new ArrayList<>();
            Chapter requiredChapter = chapters.get(0);
            String fileName = requiredChapter.getFileSavePath();
            String full_path = DownloadManager.getInstance().getFullPath(requiredChapter, fileName);
            // A null path for the first chapter cancels the whole batch, not just that chapter.
            if (full_path == null) {
                return;
            }
            if (!DownloadManager.getInstance().isEnableToPath(requiredChapter, full_path)) {
                try {
                    // change download error status
                    requiredChapter.setState(6);
                    dbManager.update(requiredChapter, WhereBuilder.b("lessonId", "=", requiredChapter.getId()), "state");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                errorList.add(requiredChapter);
            }
            for (Chapter chapter : errorList) {
                removeChapterFromList(chapters, chapter.getId());
            }
            // Lists and counts are refreshed after the resume call, so a state-6 mark shows up
            // even if resumeMultiple returned early.
            resumeMultiple(chapters);
            refreshAfterChange(false, null);
            updateCounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeMultiple(List<Chapter> chapters) {
        if (binder == null || view.isEditMode()) {
            return;
        }
        try {
            // The start/stop-all button switches to "stop" only after the binder call succeeds.
            binder.multiResume(chapters);
            view.setStartStopAllText(R.string.stop_all_downloading);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.multi_resume_failure);
        }
    }

    private void removeChapterFromList(List<Chapter> chapters, String id) {
        // Removes every entry with the given id, not just the first, using Iterator.remove so the
        // list can change during the loop. Each chapter in the list needs a non-null id.
        if (chapters == null || id == null) {
            return;
        }
        Iterator<Chapter> iterator = chapters.iterator();
        while (iterator.hasNext()) {
            Chapter chapter = iterator.next();
            if (chapter.getId().equals(id)) {
                iterator.remove();
            }
        }
    }

    private void pauseMultiple(List<Chapter> chapters) {
        if (binder == null || view.isEditMode()) {
            return;
        }
        try {
            // Mirror of resumeMultiple: the button switches to "start" only after a successful
            // stop.
            binder.multiStop(chapters);
            view.setStartStopAllText(R.string.start_all_downloading);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.multi_stop_failure);
        }
    }

    private void deleteAllCourses() throws Exception {
        // Only the map's values (course ids) are read; the integer keys are ignored.
        Map<Integer, String> map = view.getSelectedIdMap();
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            deleteCourseData(entry.getValue());
        }
    }

    private void deleteAllLessons() throws Exception {
        // Values here are chapter ids, deleted one by one in the map's iteration order.
        Map<Integer, String> map = view.getSelectedIdMap();
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            deleteLessonData(entry.getValue());
        }
    }

    private void deleteCourseData(String courseId) throws Exception {
//        delete files
        deleteCourseFiles(courseId);
//        delete db records
        deleteCourseRecords(courseId);
    }

    private void deleteCourseRecords(String courseId) throws Exception {
        // Only finished rows of the course are removed; unfinished chapters of the same course
        // keep their rows.
        Selector selector = Selector.from(Chapter.class)
                .where("user_id", "=", Constant.getUserId())
                .and("courseId", "=", courseId)
                .and("state", "=", 3);
        List<Chapter> chapters = dbManager.findAll(selector);
        dbManager.deleteAll(chapters);
    }

    private void deleteLessonData(String chapterId) throws Exception {
//        delete files
        DbModelSelector selector = Selector.from(Chapter.class)
                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                .and("lessonId", "=", chapterId)
                .select("user_id", "lessonId", "fileSavePath", "courseId");
        // A failure in this query propagates to the caller, which reports deleteFailedMessage.
        // Cache-clearing errors in the loop are only logged, so the rows are still deleted.
        List<DbModel> result = dbManager.findDbModelAll(selector);
        try {
            for (DbModel record : result) {
                String courseId = record.getString("courseId");
                FileUtils.clearDownloadCache(courseId, chapterId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rows go after the files and before the preference entries. An exception here skips the
        // preference cleanup and fails the delete.
        deleteLessonRecords(chapterId);
        try {
            // clear stored chapter settings
            CtoApplication.getInstance().getChapterConfigPrefs().remove(chapterId);
            CtoApplication.getInstance().getEncryptChapterPrefs().putString(chapterId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteLessonRecords(String chapterId) throws Exception {
        // Removes the chapter rows and the DownInfo rows whose course_small_id holds this chapter
        // id.
        Selector selector = Selector.from(Chapter.class)
                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                .and("lessonId", "=", chapterId);
        List<Chapter> chapters = dbManager.findAll(selector);
        dbManager.deleteAll(chapters);
        selector = Selector.from(DownInfo.class)
                .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                .and("course_small_id", "=", chapterId);
        List<DownInfo> list = dbManager.findAll(selector);
        dbManager.deleteAll(list);
    }

    private void deleteCourseFiles(String courseId) throws DbException {
        // Clears the cache and the per-chapter preferences for each finished chapter of the
        // course. An exception while clearing stops the loop but is only logged, so
        // deleteCourseData still goes on to delete the rows.
        DbModelSelector selector = Selector
                .from(Chapter.class)
                .where("user_id", "=", Constant.getUserId())
                .and("courseId", "=", courseId)
                .and("state", "=", 3)
                .select("user_id", "courseId", "fileSavePath", "lessonId", "state");
        List<DbModel> result = dbManager.findDbModelAll(selector);
        try {
            for (DbModel record : result) {
                String chapterId = record.getString("lessonId");
                FileUtils.clearDownloadCache(courseId, chapterId);
                try {
                    // clear stored chapter settings
                    CtoApplication.getInstance().getChapterConfigPrefs().remove(chapterId);
                    CtoApplication.getInstance().getEncryptChapterPrefs().putString(chapterId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshAfterChange(boolean refresh, String courseId) {
        // Does nothing unless view.isAttached() is true. On the course list (mode 1) it reloads
        // courses only when refresh is set. On the chapter list (mode 2) it reloads the chapters
        // of courseId only when scrolling is idle and edit mode is off.
        if (!view.isAttached()) {
            return;
        }
        if (view.getMode() == 1 && refresh) {
            reloadCourses();
        } else if (view.getMode() == 2 && view.isScrollIdle() && !view.isEditMode()) {
            loadChapters(courseId);
        }
    }

    private void updateCounts() {
        // Runs its queries on the calling thread. In mode 1 it shows the number of unfinished
        // chapters, filtered by client id. Otherwise it refreshes both count fields. For example,
        // rows in states 0, 1, 3 and 5 give downloadingCount 2 and unfinishedCount 3.
        try {
            if (!view.isAttached()) {
                return;
            }
            if (view.getMode() == 1) {
                Selector selector = Selector
                        .from(Chapter.class)
                        .where("state", "!=", 3)
                        .and("user_id", "=", CtoApplication.getInstance().getClientId());
                long result = dbManager.count(selector);
                view.showCount((int) result);
            } else {
                Selector selector = Selector
                        .from(Chapter.class)
                        .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                        .and(WhereBuilder
                                .b("state", "=", 0)
                                .or("state", "=", 1)
                                .or("state", "=", 4));
                downloadingCount = dbManager.count(selector);

                selector = Selector
                        .from(Chapter.class)
                        .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                        .and("state", "!=", 3);
                unfinishedCount = dbManager.count(selector);
                updateStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateStatus() {
        // Nothing unfinished gives ALL_SUCCESS. Unfinished chapters with none in states 0, 1 or 4
        // give NO_DOWNLOADING, and any chapter in those states gives HAS_DOWNLOADING.
        if (unfinishedCount <= 0) {
            view.showStatus(DownloadContract.DownloadStatus.ALL_SUCCESS);
        } else {
            if (downloadingCount <= 0) {
                view.showStatus(DownloadContract.DownloadStatus.NO_DOWNLOADING);
            } else {
                view.showStatus(DownloadContract.DownloadStatus.HAS_DOWNLOADING);
            }
        }
    }

    private void onChapterReceived(Chapter chapter) {
        try {
            if (view.isEditMode()) {
                return;
            }
            // Chapter updates only reach the view on the chapter list (mode 2), with scrolling idle
            // and edit mode off.
            if (view.getMode() != 2) {
                return;
            }
            if (view.isScrollIdle()) {
                setDetailChapter(chapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onChapterIdReceived(String chapterId) {
        // Fallback for chapter updates whose bundle could not supply a Chapter; it applies the
        // same edit-mode, mode 2 and scroll-idle rules before looking the chapter up by id.
        try {
            if (view.isEditMode()) {
                return;
            }
            if (view.getMode() != 2) {
                return;
            }
            if (view.isScrollIdle()) {
                setDetailChapterById(chapterId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateProgress(float progress) {
        // Progress and title go to the view only in mode 1; other modes ignore them.
        if (view.getMode() == 1) {
            view.setProgress(progress);
        }
    }

    private void updateTitle(String title) {
        if (view.getMode() == 1) {
            view.showTitle(title);
        }
    }

    private void setDetailChapter(Chapter chapter) {
        // A null chapter, or an error while showing it, leads to a full reload of all unfinished
        // chapters (course id null).
        if (view.isScrollIdle()) {
            if (chapter == null) {
                loadChapters(null);
            } else {
                try {
                    view.showChapter(chapter);
                    updateEmptyState();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadChapters(null);
                }
            }
        }
    }

    private void setDetailChapterById(String chapterId) {
        // Looks up the chapter on the calling thread. Failures fall back to reloading all
        // unfinished chapters.
        if (!view.isScrollIdle()) {
            return;
        }
        if (chapterId == null) {
            loadChapters(null);
            return;
        }
        Chapter chapter = null;
        try {
            Selector selector = Selector.from(Chapter.class)
                    .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                    .and("lessonId", "=", chapterId);
            chapter = dbManager.findFirst(selector);
            view.showChapter(chapter);
            updateEmptyState();
        } catch (Exception e) {
            e.printStackTrace();
            loadChapters(null);
        }
    }

    private void updateEmptyState() {
        // A null or empty chapter list makes the view switch back to the course list.
        if (chapters == null || chapters.size() == 0) {
            view.showCourseList();
        }
    }

    private void applyChapters() {
        // Runs on the main thread from chaptersLoadedMessage; an empty or null result switches the
        // view back to the course list.
        view.showChapters(chapters);
        updateEmptyState();
    }

    private void applyCourses() {
        view.showCourses(courses);
    }

    private void reloadCourses() {
        // Unlike loadCourses, this neither updates the header chapter nor dismisses the loading
        // dialog; it only republishes the course list.
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                loadDownloadCourses();
                sendIfAttached(DownloadHandler.coursesLoadedMessage);
            }
        });
    }

    private int countUnfinishedChapters() {
        // Returns 0 if the query fails. The long count is cast to int for the message bundle.
        long count = 0;
        try {
            Selector selector = Selector
                    .from(Chapter.class)
                    .where("state", "!=", "3")
                    .and("user_id", "=", CtoApplication.getInstance().getClientId());
            count = dbManager.count(selector);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) count;
    }

    private void loadDownloadCourses() {
        // loadCourses and reloadCourses can both run this on the executor at once. Each run builds
        // its own list and only then publishes it; the adapter gets it on the main thread.
        List<DownloadCourse> courses = new ArrayList<>();
        synchronized (lock) {
            try {
                // A logged-out user leaves the list empty; the return still runs the finally
                // block.
                if (!Constant.isLogin()) {
                    return;
                }
                DbModelSelector courseSelector = Selector.from(Chapter.class)
                        .where("user_id", "=", Constant.getUserId())
                        .and("state", "=", 3)
                        .select(new String[]{"courseId"});
                // One row per finished chapter, reduced to distinct course ids before each course
                // is built.
                List<DbModel> result = dbManager.findDbModelAll(courseSelector);
                if (result != null) {
                    removeDuplicateCourses(result);
                    for (DbModel record : result) {
                        String courseId = record.getString("courseId");
                        Selector selector = Selector.from(Chapter.class)
                                .where("user_id", "=", Constant.getUserId())
                                .and("courseId", "=", courseId);
                        // Includes chapters in every state. The first row supplies the cover,
                        // author and title shown for the course.
                        List<Chapter> chapters = dbManager.findAll(selector);
                        DownloadCourse course = new DownloadCourse();
                        Chapter son = chapters.get(0);
                        course.setCourseId(courseId);
                        course.setImgUrl(son.getImg_url());
                        course.setAuthor(son.getCourseAuthor());
                        course.setTitle(son.getCourseName());
                        DbModelSelector successSelector = Selector.from(Chapter.class)
                                .where("user_id", "=", Constant.getUserId())
                                .and("courseId", "=", courseId)
                                .and("state", "=", 3)
                                .select("user_id", "courseId", "state");
                        // Success count is the number of finished rows. For example, a course with
                        // 3 rows, 2 of them in state 3, shows "2".
                        List<DbModel> successList = dbManager.findDbModelAll(successSelector);
                        if (successList == null) {
                            course.setDownloadSuccessCount(String.valueOf(0));
                        } else {
                            course.setDownloadSuccessCount(String.valueOf(successList.size()));
                        }
                        DbModelSelector totalCountSelector = Selector.from(Chapter.class)
                                .where("user_id", "=", Constant.getUserId())
                                .and("courseId", "=", courseId)
                                .select(new String[]{"chapterTotalCount"});
                        List<DbModel> totalCountList = dbManager.findDbModelAll(totalCountSelector);
                        if (totalCountList == null) {
                            course.setChapterTotalCount(null);
                        } else {
                            // The total is taken from the first of the course's rows and kept as a
                            // string, as stored.
                            course.setChapterTotalCount(totalCountList.get(0).getString("chapterTotalCount"));
                        }
                        courses.add(course);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Published whole, also when logged out: an empty list rather than the last one.
                this.courses = courses;
            }
        }
    }

    private void removeDuplicateCourses(List<DbModel> result) {
        // Keeps the first occurrence of each course id and removes later duplicates in place. For
        // example, A, B, A, C, B becomes A, B, C. j counts down so a removal does not shift rows
        // that have not been checked yet, and the bound on i is re-read after each removal.
        for (int i = 0; i < result.size() - 1; i++) {
            for (int j = result.size() - 1; j > i; j--) {
                if (result.get(j).getString("courseId").equals(result.get(i).getString("courseId"))) {
                    result.remove(j);
                }
            }
        }
    }

    private void onDeleteComplete() {
        // Runs on the main thread from deleteDoneMessage. The lists and counts for the current
        // mode reload on worker threads, while the selection, dialog, storage and header state are
        // reset right away.
        if (view.getMode() == 1) {
            loadCourses();
            loadCourseCounts();
        } else {
            loadChapters(view.getCourseId());
            loadChapterCounts();
        }
        view.clearSelection();
        view.dismissLoadingDialog();
        view.showStorageSpace();
        refreshFirstChapter();
        showToast(R.string.delete_completed);
    }

    private void refreshFirstChapter() {
        // Leaves edit mode and resets the badge, then re-queries the header chapter on the calling
        // thread. The result is only stored; showFirstDownloadingChapter shows it later.
        view.exitEditMode();
        view.setBadgeCount(-1);
        try {
            Selector selector = Selector.from(Chapter.class)
                    .where("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                    .and("state", "!=", 3)
                    .orderBy("lessonId ASC,indexInCoursedetail ASC,courseId", false);
            firstDownloadingChapter = dbManager.findFirst(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void onDeleteFailed() {
        // Still resets edit mode and the header chapter, so the screen stays usable after a failed
        // delete.
        showToast(R.string.delete_failure);
        view.dismissLoadingDialog();
        refreshFirstChapter();
    }

    /**
     * Static, and holding the presenter only weakly, so queued messages do not keep a dismissed
     * screen alive. The codes 10 to 13 cover list updates, 20 and 21 delete results, and 30 to 33
     * header and count updates.
     */
    private static class DownloadHandler extends Handler {
        static final int chapterUpdateMessage = 10;
        static final int chaptersLoadedMessage = 11;
        static final int coursesLoadedMessage = 12;
        static final int loadFailedMessage = 13;
        static final int deleteDoneMessage = 20;
        static final int deleteFailedMessage = 21;
        static final int reloadMessage = 30;
        static final int firstChapterMessage = 31;
        static final int unfinishedCountMessage = 32;
        static final int courseCountMessage = 33;

        private WeakReference<DownloadPresenter> presenterRef;

        DownloadHandler(DownloadPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the presenter was collected are dropped. The later get()
            // calls each read the reference again.
            if (presenterRef.get() == null) return;
            switch (msg.what) {
                case chapterUpdateMessage:
                    if (presenterRef.get() != null) {
                        // Chapter updates are ignored while a single course is shown.
                        if (presenterRef.get().view.isSingleCourse()) {
                            return;
                        }
                        try {
                            // If reading the parcelable throws, the update falls back to looking
                            // up the chapter id. Progress defaults to -1 and the name to null when
                            // the bundle lacks them.
                            Chapter chapter = msg.getData().getParcelable("chapter_data");
                            presenterRef.get().onChapterReceived(chapter);
                        } catch (Exception e) {
                            presenterRef.get().onChapterIdReceived(msg.getData().getString("chapter_id"));
                        }
                        presenterRef.get().updateProgress(msg.getData().getFloat("progress", -1));
                        presenterRef.get().updateTitle(msg.getData().getString("chapter_name", null));
                    }
                    break;
                case chaptersLoadedMessage:
                    presenterRef.get().applyChapters();
                    break;
                case coursesLoadedMessage:
                    presenterRef.get().applyCourses();
                    break;
                case loadFailedMessage:
                    presenterRef.get().view.dismissLoadingDialog();
                    break;
                case deleteDoneMessage:
                    presenterRef.get().onDeleteComplete();
                    break;
                case deleteFailedMessage:
                    presenterRef.get().onDeleteFailed();
                    break;
                case reloadMessage:
                    presenterRef.get().applyCourses();
                    presenterRef.get().view.dismissLoadingDialog();
                    break;
                case firstChapterMessage:
                    // Unlike updateTitle and updateProgress, this sets the title and progress
                    // whatever the mode. A zero total shows 0 progress.
                    Chapter chapter = msg.getData().getParcelable("first_downloading_chapter");
                    if (chapter != null) {
                        presenterRef.get().view.showTitle(chapter.getTitle());
                        int totalSize = chapter.getTotalsize();
                        float progress = totalSize > 0 ? (float) chapter.getSize() / totalSize * 100 : 0f;
                        presenterRef.get().view.setProgress(progress);
                    }
                    break;
                case unfinishedCountMessage:
                    // arg1 is the finished course count. The third argument of -1 tells
                    // showDownloadCounts there is no chapter total here.
                    int unfinishedChapterCount = msg.getData().getInt("un_finish_chapter_count", 0);
                    presenterRef.get().view.showDownloadCounts(unfinishedChapterCount, msg.arg1, -1);
                    if (presenterRef.get().view.getMode() == 1) {
                        // The empty view is only shown when there are no unfinished chapters
                        // and no finished courses, i.e. nothing to show.
                        presenterRef.get().view.setEmptyViewVisible(unfinishedChapterCount == 0 && msg.arg1 == 0);
                    }
                    break;
                case courseCountMessage:
                    // The first argument of -1 passes no unfinished count; arg1 is the downloaded
                    // chapter count and arg2 the course's total, or -1 when it is unknown.
                    presenterRef.get().view.showDownloadCounts(-1, msg.arg1, msg.arg2);
                    break;

            }
        }
    }
}

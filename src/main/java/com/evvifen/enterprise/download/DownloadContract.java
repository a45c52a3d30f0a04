/*
 * Groups the download screen's view and presenter interfaces with a three-value status enum that
 * the view renders through showStatus. The presenter side declares loading courses, chapters and
 * counts, starting, stopping, playing and deleting chapters, and binding a download service and an
 * event receiver. The view side declares methods that receive those results, such as showChapters,
 * showCourses, showDownloadCounts and setProgress. The presenter reads state back from the view
 * through getSelectedIdMap, getMode, getCourseId, isSingleCourse and isEditMode.
 */
package com.evvifen.enterprise.download;

import android.support.annotation.StringRes;

import com.evvifen.enterprise.course.chapter.Chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * This specifies the contract between the download view and its presenter.
 */
public interface DownloadContract {


    enum DownloadStatus{
        HAS_DOWNLOADING,
        NO_DOWNLOADING,
        ALL_SUCCESS
    }
    interface DownloadView{

        void showChapterList(String courseId);

        void showTitle(String message);

        void showCount(int count);

        void setProgress(float progress);

        void setFixedItemVisible(boolean visible);

        void setSelectMode(boolean selectMode);

        void dismissLoadingDialog();

        void clearSelection();

        /**
         * Three separate figures are passed in one call: unfinished, listed and total chapters.
         */
        void showDownloadCounts(int unfinishedCount, int listedCount, int chapterTotal);

        /**
         * Takes a string resource id, as do setStartStopAllText and showToastRes.
         */
        void showLoadingDialog(@StringRes  int messageId ,boolean cancelable);

        void showChapters(List<Chapter> chapters);

        void showCourses(List<DownloadCourse> courses);

        void exitEditMode();

        void setEmptyViewVisible(boolean empty);

        boolean isEditMode();

        void showStorageSpace();

        void showChapter(Chapter updateChapter);
        
        int getMode();

        String getCourseId();

        boolean isSingleCourse();

        boolean isVisibleToUser();

        boolean isScrollIdle();

        void setStartStopAllText(@StringRes int textId);

        boolean isAttached();

        void showStatus(DownloadStatus status);

        void showToastRes(@StringRes  int messageId);

        /**
         * Keys are list positions and values chapter ids, the same shape
         * DownloadChapterAdapter.getSelectedIds returns.
         */
        TreeMap<Integer,String> getSelectedIdMap();

        void setBadgeCount(int count);

        void showCourseList();
    }

    interface DownloadPresenter {

        void bindDownloadService();

        void unbindDownloadService();

        void loadCourseCounts();

        void loadChapterCounts();

        void openDownloadChoice(String courseId);

        void loadChapters(String courseId);

        void toggleAllDownloads();

        void startChapter(String chapterId);

        void resumeChapter(String chapterId);

        void playChapter(String chapterId);

        void unregisterEventReceiver();

        void registerEventReceiver();

        void showFirstDownloadingChapter();

        /**
         * Declared with ArrayList rather than List, so callers must pass that concrete type.
         */
        void stopChapters(ArrayList<Chapter> chapterList);

        void deleteCourse(String courseId);

        void stopChapter(String chapterId);

        void deleteChapter(String chapterId);

        void releaseHandler();

        void loadCourses();

        List<Chapter> getChapters();

        void deleteSelected();
    }
}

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


    /**
     * Overall download state passed to showStatus.
     */
    enum DownloadStatus{
        HAS_DOWNLOADING,
        NO_DOWNLOADING,
        ALL_SUCCESS
    }
    /**
     * Implemented by the download screen. The presenter changes the screen only through these
     * calls.
     */
    interface DownloadView{

        void showMessage(String message);

        void showTitle(String message);

        void showCount(int count);

        void setProgress(float progress);

        void setCheckVisible(boolean  visibility);

        void setEditable(boolean allowDeleteUnfinished);

        void hideEditMenu();

        void showEditMenu();

        void updateProgressBar(int visibility, int totalsize, int size);

        /**
         * Takes a string resource id, as do showErrorMessage and showToast3. showMessage and
         * showToast take text instead.
         */
        void setStatusMessage(@StringRes  int message ,boolean visibility);

        void showChapters(List<Chapter> chapters);

        void showCourses(List<DownloadCourse> courses);

        void clearData();

        void setSelectAll(boolean isSelectAll);

        boolean isSelectAll();

        void showLoading();

        void showChapter(Chapter updateChapter);
        
        int getCount();

        String getCourseId();

        boolean isDownloading();

        boolean isNetworkAvailable();

        boolean isAllSelected();

        void showErrorMessage(@StringRes int messageId);

        boolean isEmpty();

        void showStatus(DownloadStatus noDownloading);

        void showToast3(@StringRes  int messageId);

        TreeMap<Integer,String> getSelectedIdMap();

        void setBadgeCount(int count);

        void refresh();
    }

    /**
     * Chapter ids are passed as strings, matching Chapter.getId.
     */
    interface DownloadPresenter {

        void onLoadStart();

        void loadChapters();

        void onStart();

        void onStop();

        void deleteChapter(String chapterId);

        void cancelChapter(String chapterId);

        void selectAllChapters();

        void startChapter(String chapterId);

        void pauseChapter(String chapterId);

        void retryChapter(String chapterId);

        void pauseAll();

        void resumeAll();

        void onDestroy();

        void saveChapters(ArrayList<Chapter> chapterList);

        void openChapter(String chapterId);

        void loadCourse(String courseId);

        void removeChapter(String chapterId);

        void refreshList();

        void onRefresh();

        List<Chapter> getChapters();

        void checkNetwork();
    }
}

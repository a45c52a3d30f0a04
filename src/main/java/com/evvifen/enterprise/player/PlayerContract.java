/*
 * Groups the interfaces that connect the player screen to its logic. PlayerView extends
 * BusinessCallback<String> and receives loading, playback, chapter-list, paging and verification
 * outcomes. PlayUrlCallback receives either a play-limit error with a message and code, or an
 * Intent. ChapterActions holds the commands that fetch play URLs, play online or local chapters
 * and load chapter pages.
 */
package com.evvifen.enterprise.player;

import android.content.Intent;
import android.net.Uri;

import com.evvifen.enterprise.BusinessCallback;
import com.evvifen.enterprise.course.chapter.Chapter;

import java.util.ArrayList;

public interface PlayerContract {
    interface PlayerView extends BusinessCallback<String> {

        void showLoading();

        void onQuitButtonPress();

        void onPlay(Uri playUrl, Uri subUrl, String title);

        void onPlayCancel();

        void onPlayOnLine(String courseId);

        void onRequestFailed();

        void onGetList(ArrayList<Chapter> list);

        void onListLoadFail();

        void onRequestPlayList();

        void onVerifyFailed();

        void onVerifyFinish();

        void onResourceFailed();

        void onResourcesGotButNetLimited(boolean wifiOnly);

        /**
         * Reports the size of the list as a total item count and a total page count.
         */
        void onPageInfo(int totalItem, int totalPage);

        void onVerifyFailedDialogClick();
    }

    interface PlayUrlCallback {
        void onPlayLimitError(String message, String errorCode);

        void onPlayIntent(Intent intent);
    }

    /**
     * Implementations act on one Chapter at a time. loadChapterList also passes the page to load.
     */
    interface ChapterActions {
        void requestPlayUrls(Chapter chapter);

        void playChapter(Chapter chapter, boolean hasEncrypt);

        void loadChapterList(int page, Chapter chapter);

        void requestPlay(String courseId, String chapterId);

        void playLocalChapter(Chapter chapter);

        void preparePlay(Chapter chapter, boolean flag);
    }
}

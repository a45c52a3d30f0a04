/*
 * Fetches chapter pages and course details for the download-choice screen and hands the results to
 * the view callback given at construction. The same view supplies the request inputs: course id,
 * current page and page size are read from it at each call. While chapters load, the page total is
 * pushed back to the view. Both requests report failures through the same onBusinessFailed.
 */
package com.evvifen.enterprise.download.download_choice;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.chapter.ChapterApi;
import com.evvifen.enterprise.course.chapter.ChapterBox;
import com.evvifen.enterprise.course.detail.CourseDesc;
import com.evvifen.enterprise.course.detail.CourseIntroApi;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.Constant;

import java.util.ArrayList;

class DownloadChoicePresenterImpl implements DownloadChoiceContract.DownloadChoicePresenter {
    private final DownloadChoiceContract.CourseDescViewCallback<ArrayList<Chapter>> listener;
    private final ChapterApi chapterRepository;
    private final CourseIntroApi courseDescRepository;


    DownloadChoicePresenterImpl(DownloadChoiceContract.CourseDescViewCallback<ArrayList<Chapter>> callback) {
        this.listener = callback;
        chapterRepository = new ChapterApi();
        courseDescRepository = new CourseIntroApi();
    }

    @Override
    public void loadChapters() {
        // Inputs are read from the view at call time, so its course id and paging values must be
        // set before calling; the current page is sent as a string.
        chapterRepository.requestChapters(
                Constant.getUserId(),
                listener.getCourseId(),
                CtoApplication.getInstance().getSysVer(),
                String.valueOf(listener.getPageCurrent()),
                "Android",
                "2",
                listener.getPageSize(),
                new Callbacks.ProgressCallback<ChapterBox>() {
                    @Override
                    public void onProgress(int cacheSize, int total, int pageTotal) {
                        // Hands the page total back to the view.
                        listener.setPageTotal(pageTotal);
                    }

                    @Override
                    public void onProgress(int totalElapsed) {

                    }

                    @Override
                    public void onSuccess(ChapterBox resultBox) {
                        // A null box is passed on as a null list rather than as a failure, so
                        // onBusinessSuccess must accept null.
                        if (resultBox != null) {
                            ArrayList<Chapter> baseChapter = resultBox.getBaseChapter();
                            listener.onBusinessSuccess(baseChapter);
                        } else {
                            listener.onBusinessSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(String httpCode, String sessionCode) {
                        listener.onBusinessFailed(httpCode, sessionCode);
                    }
                });
    }

    @Override
    public void loadCourseDesc() {
        courseDescRepository.requestCourseDetail(
                listener.getCourseId(),
                Constant.getUserId(),
                new Callbacks.Callback<CourseDesc>() {
                    @Override
                    public void onSuccess(CourseDesc courseDesc) {
                        // The description arrives through onCourseDescLoaded, while chapter
                        // results use onBusinessSuccess, so the view can tell the two apart.
                        listener.onCourseDescLoaded(courseDesc);
                    }

                    @Override
                    public void onFailure(String httpCode, String sessionCode) {
                        listener.onBusinessFailed(httpCode, sessionCode);
                    }
                });
    }
}

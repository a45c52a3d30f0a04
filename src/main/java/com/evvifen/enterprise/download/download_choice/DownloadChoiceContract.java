/*
 * Declares the download-choice pair: a view callback that extends the chapter view with delivery
 * of a loaded course description, and a presenter that loads the chapters and that description.
 */
package com.evvifen.enterprise.download.download_choice;

import com.evvifen.enterprise.course.chapter.ChapterContract;
import com.evvifen.enterprise.course.detail.CourseDesc;

interface DownloadChoiceContract {
    interface CourseDescViewCallback<T> extends ChapterContract.ChapterView<T> {
        void onCourseDescLoaded(CourseDesc courseDesc);
    }

    interface DownloadChoicePresenter {
        void loadChapters();

        void loadCourseDesc();
    }
}

/*
 * Contract between the chapter list view and its presenter. The view supplies course id, current
 * page, start tag and page size for each load and receives results through PagedCallback.
 */
package com.evvifen.enterprise.course.chapter;

import com.evvifen.enterprise.PagedCallback;

/**
 * 课程目录
 */

public interface ChapterContract {
    interface ChapterView<T> extends PagedCallback<T>{

        public int getPageCurrent();

        public String getCourseId();

        public String getStartTag();

        public String getPageSize();
    }

    interface Presenter {

        void loadChapters();

        Chapter getCurrentChapter();
    }
}

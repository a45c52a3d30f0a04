/*
 * Read-only fields the course list holders bind from; isPackage selects which count fields they
 * show.
 */
package com.evvifen.enterprise.course.course_list;

import android.support.annotation.Keep;

@Keep
public interface ICourseItem {
    String getId();

    String getTitle();

    String getLearnedNum();

    String getCourseNum();

    boolean isPackage();

    String getImgUrl();

    String getAuthor();

    String getLessonNum();
}

/*
 * Holds one learning record as a serializable bean of strings. Gson fills it from the server's
 * lesson list by field name, and the adapter, the view holder and the player launch read it. The
 * lesson id and title are exposed through chapter-named accessors, and the title through two
 * getters.
 */
package com.evvifen.enterprise.personal.learnrecord;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class LearnRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Server key lessonId, read and written through getChapterId and setChapterId; it is also the
     * key of the adapter's selection set.
     */
    private String lessonId;
    /**
     * Server key lessonTitle; setName writes it, and both getChapterName and getName read it.
     */
    private String lessonTitle;
    private String finishRate;
    private String studyDevice;
    private String imgUrl;
    private String courseId;
    private String courseTitle;
    private String dateCategory;
    /**
     * lastTime and duration start as "0", so when the JSON lacks these keys, Long.parseLong in the
     * adapter and view holder still yields 0.
     */
    private String lastTime = "0";
    private String duration = "0";

    public String getChapterId() {
        return lessonId;
    }

    public void setChapterId(String chapterId) {
        this.lessonId = chapterId;
    }

    public String getChapterName() {
        return lessonTitle;
    }

    public void setName(String chapterName) {
        this.lessonTitle = chapterName;
    }


    public String getFinishRate() {
        return finishRate;
    }

    public void setFinishRate(String finishRate) {
        this.finishRate = finishRate;
    }

    public String getStudyDevice() {
        return studyDevice;
    }

    public void setStudyDevice(String studyDevice) {
        this.studyDevice = studyDevice;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseTitle() {
        return courseTitle;
    }

    public void setCourseTitle(String courseTitle) {
        this.courseTitle = courseTitle;
    }

    public String getDateCategory() {
        return dateCategory;
    }

    public void setDateCategory(String dateCategory) {
        this.dateCategory = dateCategory;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getName() {
        return lessonTitle;
    }


    @Override
    public String toString() {
        // Lists every field except duration, with lessonTitle labelled chapterName.
        return "LearnRecord [lessonId=" + lessonId + ", chapterName="
                + lessonTitle + ", finishRate=" + finishRate
                + ", studyDevice=" + studyDevice + ", imgUrl=" + imgUrl
                + ", courseId=" + courseId + ", courseTitle=" + courseTitle
                + ", dateCategory=" + dateCategory + ", lastTime=" + lastTime + "]";
    }
}

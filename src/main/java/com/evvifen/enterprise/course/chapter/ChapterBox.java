/*
 * Holds a course's chapters both as a flat list and as groups; only code in this package can
 * create it or set the lists, which stay null until set.
 */
package com.evvifen.enterprise.course.chapter;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class ChapterBox {

    private ArrayList<Chapter> mBaseChapter;
    private ArrayList<ChapterGroup> mGroupChapter;

    ChapterBox() {
    }

    public ArrayList<Chapter> getBaseChapter() {
        return mBaseChapter;
    }

    void setBaseChapter(ArrayList<Chapter> baseChapter) {
        mBaseChapter = baseChapter;
    }

    ArrayList<ChapterGroup> getGroupChapter() {
        return mGroupChapter;
    }

    void setGroupChapter(ArrayList<ChapterGroup> groupChapter) {
        mGroupChapter = groupChapter;
    }
}

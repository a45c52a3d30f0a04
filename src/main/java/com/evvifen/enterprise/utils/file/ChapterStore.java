/*
 * Gives one shared handle to the download database and writes learning-code fields onto every
 * chapter row of a course. getDbHelper opens the database lazily through DbUtils with the
 * application context and caches it. Both setters build a ContentValues and send it through
 * updateCourseChapters, which reaches the database via the application instance.
 */
package com.evvifen.enterprise.utils.file;

import android.content.ContentValues;
import android.content.Context;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.DownloadDbUpgradeListener;
import com.lidroid.xutils.DbUtils;

/**
 * 下载数据库 download.db（chapter_t 章节表, down_info_t 待下载地址表）
 */
public class ChapterStore {
    private static final String DB_NAME = "download.db";
    /**
     * Raising this number makes DbUtils run DownloadDbUpgradeListener on databases created with a
     * lower version.
     */
    private static final int DB_VERSION = 9;
    private static ChapterStore instance;
    private DbUtils dbUtils;

    public static synchronized ChapterStore getInstance() {
        if (instance == null) {
            instance = new ChapterStore();
        }
        return instance;
    }

    public synchronized DbUtils getDbHelper(Context context) {
        if (dbUtils == null) {
            // The application context keeps the cached handle from holding an activity alive.
            dbUtils = DbUtils.create(context.getApplicationContext(), DB_NAME, DB_VERSION, new DownloadDbUpgradeListener());
        }
        return dbUtils;
    }

    /** 保存课程的学习码状态（退款申请中等） */
    public void setDrawbackStatus(String courseId, int status) {
        ContentValues values = new ContentValues();
        // Stored as text, so readers get the status back as a string.
        values.put("application_for_drawback", String.valueOf(status));
        updateCourseChapters(courseId, values);
    }

    /** 保存课程的学习码到期时间 */
    public void setTimeOutDate(String courseId, long time) {
        ContentValues values = new ContentValues();
        values.put("time_out_date", String.valueOf(time));
        updateCourseChapters(courseId, values);
    }

    private void updateCourseChapters(String courseId, ContentValues values) {
        getDbHelper(CtoApplication.getInstance()).getDatabase()
                .update("chapter_t", values, "courseId=?", new String[]{courseId});
    }
}

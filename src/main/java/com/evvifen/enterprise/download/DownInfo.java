/*
 * A row of the down_info_t table: one address to fetch, tagged with its course, lesson and user
 * and a state number. The xUtils handler of the running transfer is held only in memory.
 */
package com.evvifen.enterprise.download;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * 章节待下载文件（m3u8 及各 ts 的地址），每个地址一行，下载完成即删除
 */
@Table(name = "down_info_t")
public class DownInfo {
    /**
     * Marks the key column that the xUtils database uses to find and delete this row.
     */
    @Id
    private int id;
    private String downloadUrl;
    private String courseId;
    /** 章节Id (lessonId) */
    private String course_small_id;
    /**
     * courseId, user_id and state have setters but no getters here; the database reads them
     * through the fields.
     */
    private String user_id;
    private int state;
    /**
     * Transient keeps the live transfer handler out of the table, so a row read back from the
     * database has a null handler.
     */
    @Transient
    private HttpHandler<File> handler;

    /**
     * The database layer uses the no-argument constructor to build objects when it reads rows.
     */
    public DownInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourse_small_id() {
        return course_small_id;
    }

    public void setCourse_small_id(String course_small_id) {
        this.course_small_id = course_small_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public HttpHandler<File> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }
}

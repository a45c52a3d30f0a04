/*
 * Holds one locally stored play record for the xUtils table local_play_info: which video and user
 * it belongs to, when it was played, the playback position and a log time, all kept as strings.
 * The class has no behaviour beyond its getters and setters.
 */
package com.evvifen.enterprise.player;

import android.support.annotation.Keep;

import com.lidroid.xutils.db.annotation.Table;

@Keep
@Table(name = "local_play_info")
public class LocalPosition {

    /**
     * uuid is a string kept apart from the numeric id field, and only setUuid assigns it.
     */
    private String uuid;

    private String videoId;

    // 播放日期
    private String dt;


    // 播放时间
    private String htime;

    // 播放位置
    private String pt;

    //user_id
    private String userId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public String getHtime() {
        return htime;
    }

    public void setHtime(String htime) {
        this.htime = htime;
    }

    public String getPt() {
        return pt;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setlogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String logTime;

    private long id;
}

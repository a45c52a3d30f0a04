/*
 * Describes one lesson of a course as both a local database row in the chapter_t table, keyed by
 * lessonId, and a Parcelable that can pass between Android components. Most members are plain
 * accessors, some exposed under names that differ from their fields. equals judges identity by the
 * id alone, while compareTo orders chapters by their position in the course detail list.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR is what the
 * platform uses to rebuild instances.
 */
package com.evvifen.enterprise.course.chapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Description : course detail chapter
 *
 */

@Table(name = "chapter_t")
@Keep
public class Chapter implements Parcelable, Comparable<Chapter> {
    /**
     * Primary key of the table; getId and setId read and write it, and both equals and compareTo
     * treat a null value as never matching.
     */
    @Id
    private String lessonId;//章节Id  int
    private String courseName;//DB课程名  string
    private String courseAuthor;
    private String img_url;
    private String lessonTitle;//章节名
    private String isFree;
    private String duration;// 时长  int
    private String isRead;// DB已读或者未读  int
    private String courseId;// DB章节表课程外键  int
    /**
     * Starts as "1" for chapters built with the no-argument constructor; the Parcel constructor
     * replaces it with whatever was written, null included.
     */
    private String isLook = "1";// 是否预览
    private String download_url;
    private String finishRate;
    private String lastTime;

    private int size = 0;
    private int totalsize = 0;
    /**
     * 定义state字段
     */
    private int state = -1;
    /**
     * 进度
     */
    @Deprecated
    private long progress = 0;
    /**
     * Carried as a long in the Parcel, so lengths past the int range survive the round trip.
     */
    private long fileLength = 0;
    /**
     * 用户id
     */
    private String user_id;
    /**
     * chapter group id
     */
    private String mChapterGroupId;

    private String time_out_date;
    /**
     * Has no accessor here but is still written to and read from the Parcel, so removing it means
     * editing both methods in step.
     */
    @Deprecated
    private String application_for_drawback;

    private String fileSavePath;//文件存储路径
    @Deprecated
    private String chapterTotalCount;
    private String download_url_high_quality;//高清视频下载链接
    /**
     * Sort key for compareTo; a lower value sorts first.
     */
    private int indexInCoursedetail;
    private String localVersion;

    /**
     * Leaves every field at its declared default: state -1, size, totalsize, progress and
     * fileLength 0, isLook "1".
     */
    public Chapter() {
    }

    public int getIndexInCoursedetail() {
        return indexInCoursedetail;
    }

    public void setIndexInCoursedetail(int indexInCoursedetail) {
        this.indexInCoursedetail = indexInCoursedetail;
    }

    public String getChapterTotalCount() {
        return chapterTotalCount;
    }

    public void setChapterTotalCount(String chapterTotalCount) {
        this.chapterTotalCount = chapterTotalCount;
    }

    public String getTime_out_date() {
        return time_out_date;
    }

    public void setTime_out_date(String time_out_date) {
        this.time_out_date = time_out_date;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    /**
     * Exposes download_url_high_quality; getLowUrl and setLowUrl pair with download_url the same
     * way.
     */
    public String getHighUrl() {
        return download_url_high_quality;
    }

    public void setHighUrl(String download_url_high_quality) {
        this.download_url_high_quality = download_url_high_quality;
    }

    public String getId() {
        return lessonId;
    }

    public void setId(String lessonId) {
        this.lessonId = lessonId;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public String getTitle() {
        return lessonTitle;
    }

    public void setTitle(String lessonTitle) {
        this.lessonTitle = lessonTitle;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCourseId() {
        return courseId;
    }

    /**
     * Writes courseId, which is read back through getCourseId.
     */
    public void setCourse_id(String courseId) {
        this.courseId = courseId;
    }

    public String getIsLook() {
        return isLook;
    }

    public void setIsLook(String isLook) {
        this.isLook = isLook;
    }

    public String getLowUrl() {
        return download_url;
    }

    public void setLowUrl(String download_url) {
        this.download_url = download_url;
    }

    public String getFinishRate() {
        return finishRate;
    }

    public void setFinishRate(String finishRate) {
        this.finishRate = finishRate;
    }

    /**
     * Returns the lesson title, so a chapter without one yields null.
     */
    @Override
    public String toString() {
        return lessonTitle;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotalsize() {
        return totalsize;
    }

    public void setTotalsize(int totalsize) {
        this.totalsize = totalsize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Deprecated
    public long getProgress() {
        return progress;
    }

    @Deprecated
    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseAuthor() {
        return courseAuthor;
    }

    public void setCourseAuthor(String courseAuthor) {
        this.courseAuthor = courseAuthor;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getChapterGroupId() {
        return mChapterGroupId;
    }

    public void setChapterGroupId(String chapterGroupId) {
        mChapterGroupId = chapterGroupId;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }

    /**
     * Sorts by indexInCoursedetail: indexes 2 against 5 give -1, 5 against 2 give 1, and equal
     * indexes give 0 even when the ids differ. A null argument or a null id on either side returns
     * -1 before any index is read, whichever chapter is asked.
     */
    @Override
    public int compareTo(Chapter another) {
        if (another == null || getId() == null || another.getId() == null) return -1;
        if (indexInCoursedetail > another.getIndexInCoursedetail()) return 1;
        if (indexInCoursedetail == another.getIndexInCoursedetail()) return 0;
        return -1;
    }

    /**
     * Two chapters are equal only when both ids are non-null and equal strings; other fields are
     * ignored, and a chapter with a null id is not even equal to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Chapter && getId() != null && ((Chapter) obj).getId() != null) {
            return getId().equals(((Chapter) obj).getId());
        }
        return false;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all 27 fields in declaration order: 13 strings, three ints, two longs, seven strings,
     * an int and a final string. Any field added, removed or moved here must change identically in
     * the Parcel constructor, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.lessonId);
        dest.writeString(this.courseName);
        dest.writeString(this.courseAuthor);
        dest.writeString(this.img_url);
        dest.writeString(this.lessonTitle);
        dest.writeString(this.isFree);
        dest.writeString(this.duration);
        dest.writeString(this.isRead);
        dest.writeString(this.courseId);
        dest.writeString(this.isLook);
        dest.writeString(this.download_url);
        dest.writeString(this.finishRate);
        dest.writeString(this.lastTime);
        dest.writeInt(this.size);
        dest.writeInt(this.totalsize);
        dest.writeInt(this.state);
        // The deprecated progress is still written, and the constructor reads it back at the same
        // position.
        dest.writeLong(this.progress);
        dest.writeLong(this.fileLength);
        dest.writeString(this.user_id);
        dest.writeString(this.mChapterGroupId);
        dest.writeString(this.time_out_date);
        dest.writeString(this.application_for_drawback);
        dest.writeString(this.fileSavePath);
        dest.writeString(this.chapterTotalCount);
        dest.writeString(this.download_url_high_quality);
        dest.writeInt(this.indexInCoursedetail);
        dest.writeString(this.localVersion);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; declared defaults such
     * as isLook's are overwritten by the read values.
     */
    protected Chapter(Parcel in) {
        this.lessonId = in.readString();
        this.courseName = in.readString();
        this.courseAuthor = in.readString();
        this.img_url = in.readString();
        this.lessonTitle = in.readString();
        this.isFree = in.readString();
        this.duration = in.readString();
        this.isRead = in.readString();
        this.courseId = in.readString();
        this.isLook = in.readString();
        this.download_url = in.readString();
        this.finishRate = in.readString();
        this.lastTime = in.readString();
        this.size = in.readInt();
        this.totalsize = in.readInt();
        this.state = in.readInt();
        this.progress = in.readLong();
        this.fileLength = in.readLong();
        this.user_id = in.readString();
        this.mChapterGroupId = in.readString();
        this.time_out_date = in.readString();
        this.application_for_drawback = in.readString();
        this.fileSavePath = in.readString();
        this.chapterTotalCount = in.readString();
        this.download_url_high_quality = in.readString();
        this.indexInCoursedetail = in.readInt();
        this.localVersion = in.readString();
    }

	/**
	 * Static creator the platform looks up by name to rebuild Chapters from a Parcel.
	 */
	public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
        @Override
		public Chapter createFromParcel(Parcel source) {
			return new Chapter(source);
		}

        @Override
		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}

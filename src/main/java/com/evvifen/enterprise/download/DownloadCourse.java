/*
 * Parcelable data holder for one downloaded course entry: cover image URL, title, author, chapter
 * total and success counts kept as strings, a checked flag and the course id. writeToParcel and
 * the Parcel constructor form a pair, and CREATOR rebuilds instances through that constructor, so
 * objects can be passed in Intents or Bundles.
 */
package com.evvifen.enterprise.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep public class DownloadCourse implements Parcelable {

    private String title;
    private String author;
    /**
     * Read and written through getChapterTotalCount and setChapterTotalCount.
     */
    private String totalCount;
    private String downloadSuccessCount;
    private String imgUrl;//下载封面

    /**
     * Selection flag; it is parcelled as well, so a checked state carries over when the object is
     * passed.
     */
    private boolean checked = false;

    private String courseId;

    public DownloadCourse() {
    }


    /**
     * Fields are read in the exact order writeToParcel writes them: imgUrl, title, author,
     * totalCount, downloadSuccessCount, the checked byte, courseId. Adding or moving a field means
     * changing both methods the same way.
     */
    protected DownloadCourse(Parcel in) {
        imgUrl = in.readString();
        title = in.readString();
        author = in.readString();
        totalCount = in.readString();
        downloadSuccessCount = in.readString();
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        checked = in.readByte() != 0;
        courseId = in.readString();
    }

    /**
     * createFromParcel and newArray delegate to helper methods that call the Parcel constructor
     * and allocate an array of the given size.
     */
    public static final Parcelable.Creator<DownloadCourse> CREATOR = new Parcelable.Creator<DownloadCourse>() {
        @Override public DownloadCourse createFromParcel(Parcel in) {
            return newCourse(in);
        }

        @Override public DownloadCourse[] newArray(int size) {
            return newCourseArray(size);
        }

        public DownloadCourse newCourse(Parcel in) {
            return new DownloadCourse(in);
        }

        public DownloadCourse[] newCourseArray(int size) {
            return new DownloadCourse[size];
        }
    };

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getChapterTotalCount() {
        return totalCount;
    }

    public void setChapterTotalCount(String chapterTotalCount) {
        this.totalCount = chapterTotalCount;
    }

    public String getDownloadSuccessCount() {
        return downloadSuccessCount;
    }

    public void setDownloadSuccessCount(String downloadSuccessCount) {
        this.downloadSuccessCount = downloadSuccessCount;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imgUrl);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(totalCount);
        dest.writeString(downloadSuccessCount);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(courseId);
    }

}

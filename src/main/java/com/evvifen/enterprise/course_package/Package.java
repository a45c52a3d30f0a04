/*
 * Holds one course package as a list item whose values are all strings. The values are filled
 * through setters or restored from a Parcel. The ICourseItem getters let a course list show it
 * next to single courses, and isPackage returning true tells the two kinds apart. writeToParcel
 * and the Parcel constructor must handle the seven fields in the same order.
 */
package com.evvifen.enterprise.course_package;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.evvifen.enterprise.course.course_list.ICourseItem;

@Keep
public class Package implements Parcelable, ICourseItem {
    private String specialId;  //id
    private String specialTitle; // 标题
    /**
     * The count fields default to "0", so an instance built with the no-arg constructor reports
     * "0" rather than null until a setter runs. A Parcel read replaces them with whatever was
     * written, null included.
     */
    private String courseNums = "0";
    private String learnedNums = "0";
    private String lessonNums = "0";//课时数量
    private String imageUrl; // 图片url
    private String lecName; //讲师名称


    public Package() {
    }

    /**
     * Reads the seven strings in exactly the order writeToParcel writes them. A new field must go
     * in at the same position in both methods, or every later field lands in the wrong member.
     */
    protected Package(Parcel in) {
        specialId = in.readString();
        specialTitle = in.readString();
        courseNums = in.readString();
        learnedNums = in.readString();
        lessonNums = in.readString();
        imageUrl = in.readString();
        lecName = in.readString();
    }

    public String getPackId() {
        return specialId;
    }

    public void setPackId(String packId) {
        this.specialId = packId;
    }

    public String getPackTitle() {
        return specialTitle;
    }

    public void setPackTitle(String packTitle) {
        this.specialTitle = packTitle;
    }

    @Override
    public String getCourseNum() {
        return courseNums;
    }

    public void setCourseNum(String courseNum) {
        this.courseNums = courseNum;
    }

    /**
     * Returns the same specialId as getPackId, so the list id and the package id are one value.
     */
    @Override
    public String getId() {
        return this.specialId;
    }

    @Override
    public String getAuthor() {
        return this.lecName;
    }

    @Override
    public String getImgUrl() {
        return this.imageUrl;
    }

    @Override
    public String getLessonNum() {
        return lessonNums;
    }

    @Override
    public String getTitle() {
        return specialTitle;
    }

    /**
     * 学员的数量
     */
    @Override
    public String getLearnedNum() {
        return learnedNums;
    }

    /**
     * This returns true, while PackageDetail.PackCourseEntity returns false. A mixed list of
     * ICourseItem relies on that to tell packages from courses.
     */
    @Override
    public boolean isPackage() {
        return true;
    }

    public void setLecName(String lecName) {
        this.lecName = lecName;
    }

    public void setLearnedNums(String learnedNums) {
        this.learnedNums = learnedNums;
    }

    public void setLessonNums(String lessonNums) {
        this.lessonNums = lessonNums;
    }

    public void setImgUrl(String imgUrl) {
        this.imageUrl = imgUrl;
    }

    @Override
    public String toString() {
        return "Package{" +
                "packId='" + specialId + '\'' +
                ", packTitle='" + specialTitle + '\'' +
                ", courseNums='" + courseNums + '\'' +
                ", learnedNums='" + learnedNums + '\'' +
                ", lessonNums='" + lessonNums + '\'' +
                ", imgUrl='" + imageUrl + '\'' +
                ", lecName='" + lecName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(specialId);
        dest.writeString(specialTitle);
        dest.writeString(courseNums);
        dest.writeString(learnedNums);
        dest.writeString(lessonNums);
        dest.writeString(imageUrl);
        dest.writeString(lecName);
    }

    /**
     * Android calls this Creator to rebuild a Package or an array of them from a Parcel, going
     * through the protected constructor.
     */
    public static final Creator<Package> CREATOR = new Creator<Package>() {
        @Override
        public Package createFromParcel(Parcel in) {
            return new Package(in);
        }

        @Override
        public Package[] newArray(int size) {
            return new Package[size];
        }
    };
}

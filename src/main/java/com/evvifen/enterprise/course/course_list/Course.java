/*
 * Holds one course's list data as strings and lets it travel between Android components as a
 * Parcelable. It also serves as an ICourseItem that is never a package and has no course count,
 * and it orders and compares courses by id.
 */
package com.evvifen.enterprise.course.course_list;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Keeps the class and its members from removal or renaming when the app's code is shrunk.
 */
@Keep
public class Course implements Parcelable, ICourseItem, Comparable<Course> {
    private String courseId;
    private String courseTitle;
    private String imageUrl;
    private String lecName;
    private String lessonNums;
    private String learnedNums;


    public Course() {
    }

    public String getId() {
        return courseId;
    }

    public void setId(String id) {
        this.courseId = id;
    }

    public String getTitle() {
        return courseTitle;
    }

    public String getLearnedNum() {
        return learnedNums;
    }

    /**
     * Always null for a single course; the holders use this count only on their package path.
     */
    public String getCourseNum() {
        return null;
    }

    public boolean isPackage() {
        return false;
    }

    public void setTitle(String courseTitle) {
        this.courseTitle = courseTitle;
    }

    public String getImgUrl() {
        return imageUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imageUrl = imgUrl;
    }

    public String getAuthor() {
        return lecName;
    }

    public void setAuthor(String lecName) {
        this.lecName = lecName;
    }

    public void setLessonNums(String lessonNums) {
        this.lessonNums = lessonNums;
    }

    public void setLearnedNums(String learnedNums) {
        this.learnedNums = learnedNums;
    }

    @Override
    public String getLessonNum() {
        return lessonNums;
    }


    /**
     * Orders by the id read as an integer, so "9" sorts before "10". A greater id gives 1 and an
     * equal id gives 0. Every other case gives -1, including a null or non-numeric id on either
     * side, whose parse exception is printed and swallowed.
     */
    @Override
    public int compareTo(@NonNull Course o) {
        try {
            if (Integer.parseInt(this.getId()) > Integer.parseInt(o.getId())) {
                return 1;
            } else if (Integer.parseInt(this.getId()) == Integer.parseInt(o.getId())) {
                return 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Two courses are equal when their ids match; this course's own id must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Course)) return false;
        return getId().equals(((Course) obj).getId());
    }

    @Override
    public String toString() {
        return "Course{" +
                "courseId='" + courseId + '\'' +
                ", courseTitle='" + courseTitle + '\'' +
                ", imgUrl='" + imageUrl + '\'' +
                ", lecName='" + lecName + '\'' +
                ", lessonNums='" + lessonNums + '\'' +
                ", learnedNums='" + learnedNums + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Six strings are written in this order, and the Parcel constructor must read them back in the
     * same order or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.courseId);
        dest.writeString(this.courseTitle);
        dest.writeString(this.imageUrl);
        dest.writeString(this.lecName);
        dest.writeString(this.lessonNums);
        dest.writeString(this.learnedNums);
    }

    protected Course(Parcel in) {
        this.courseId = in.readString();
        this.courseTitle = in.readString();
        this.imageUrl = in.readString();
        this.lecName = in.readString();
        this.lessonNums = in.readString();
        this.learnedNums = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild Course objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel source) {
            return new Course(source);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };


}

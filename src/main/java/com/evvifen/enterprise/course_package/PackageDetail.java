/*
 * Carries the full detail of one package for the detail screen: learning status, expiry text,
 * descriptive strings and the list of contained courses. Each contained course is a
 * PackCourseEntity, which implements ICourseItem so the same adapter can list it. The Parcel form
 * holds the eight string fields and then the course list. The list goes through writeTypedList and
 * comes back through createTypedArrayList with the nested CREATOR, so the element type and field
 * order must stay matched on both sides.
 */
package com.evvifen.enterprise.course_package;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.evvifen.enterprise.course.course_list.ICourseItem;

import java.util.List;

@Keep
public class PackageDetail implements Parcelable {

    /**
     * PackageDetailActivity.showDetail branches on this value to choose which buttons to show. Any
     * value outside the listed ones leaves the buttons unchanged.
     */
    private int status;  //学习状态（1：有效学习，2：可申请，-1：已过期，3：可延期）
    private String expire;//过期时间

    private String packId; //id
    private String packTitle; // 标题
    private String packDesc;//描述
    private String courseNum;
    private String imgUrl; // 图片url
    private String lessonNums;//课时数量
    private String durationNums; //学习信息包含（时长）
    private String lecName; //讲师名称

    /**
     * A null list survives a Parcel round trip. writeTypedList writes a negative length for null,
     * and createTypedArrayList returns null when it reads one.
     */
    private List<PackCourseEntity> packCourse; //打包课程列表

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }

    public String getPackTitle() {
        return packTitle;
    }

    public void setPackTitle(String packTitle) {
        this.packTitle = packTitle;
    }

    public String getPackDesc() {
        return packDesc;
    }

    public void setPackDesc(String packDesc) {
        this.packDesc = packDesc;
    }

    public String getCourseNum() {
        return courseNum;
    }

    public void setCourseNum(String courseNum) {
        this.courseNum = courseNum;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLessonNums() {
        return lessonNums;
    }

    public void setLessonNums(String lessonNums) {
        this.lessonNums = lessonNums;
    }

    public String getDurationNums() {
        return durationNums;
    }

    public void setDurationNums(String durationNums) {
        this.durationNums = durationNums;
    }

    public String getLecName() {
        return lecName;
    }

    public void setLecName(String lecName) {
        this.lecName = lecName;
    }

    public List<PackCourseEntity> getPackCourse() {
        return packCourse;
    }

    public void setPackCourse(List<PackCourseEntity> packCourse) {
        this.packCourse = packCourse;
    }

    public static final Creator<PackageDetail> CREATOR = new Creator<PackageDetail>() {
        @Override
        public PackageDetail createFromParcel(Parcel source) {
            return new PackageDetail(source);
        }

        @Override
        public PackageDetail[] newArray(int size) {
            return new PackageDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor below, and the
        // typed list must come last.
        dest.writeString(this.packId);
        dest.writeString(this.packTitle);
        dest.writeString(this.packDesc);
        dest.writeString(this.courseNum);
        dest.writeString(this.imgUrl);
        dest.writeString(this.lessonNums);
        dest.writeString(this.durationNums);
        dest.writeString(this.lecName);
        dest.writeTypedList(this.packCourse);
    }

    public PackageDetail() {
    }

    /**
     * Reads the fields back in the same sequence writeToParcel used. The course list is rebuilt
     * element by element through PackCourseEntity.CREATOR.
     */
    protected PackageDetail(Parcel in) {
        this.packId = in.readString();
        this.packTitle = in.readString();
        this.packDesc = in.readString();
        this.courseNum = in.readString();
        this.imgUrl = in.readString();
        this.lessonNums = in.readString();
        this.durationNums = in.readString();
        this.lecName = in.readString();
        this.packCourse = in.createTypedArrayList(PackCourseEntity.CREATOR);
    }

    /**
     * Adapts one course inside the package to ICourseItem so it can sit in the same list as
     * Package items. isPackage returns false to mark it as a single course.
     */
    @Keep
    public static class PackCourseEntity implements Parcelable, ICourseItem {

        private String courseId;
        private String imgUrl; // 图片url
        private String lessonNums;//课时数量
        private String lecName; //讲师名称
        private String courseTitle; // 标题
        /**
         * No setter exists for this field in the class. Besides direct field assignment, its only
         * shown source is the Parcel constructor.
         */
        private String learnedNums;

        public String getCourseId() {
            return courseId;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        /**
         * Returns courseId, so a contained course is identified in the list by its course id.
         */
        @Override
        public String getId() {
            return this.courseId;
        }

        @Override
        public String getAuthor() {
            return this.lecName;
        }

        @Override
        public String getImgUrl() {
            return this.imgUrl;
        }

        @Override
        public String getLessonNum() {
            return this.lessonNums;
        }

        @Override
        public String getTitle() {
            return this.courseTitle;
        }

        /**
         * 学员的数量
         */
        @Override
        public String getLearnedNum() {
            return this.learnedNums;
        }

        @Override
        public String getCourseNum() {
            return lessonNums;
        }

        @Override
        public boolean isPackage() {
            return false;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setLessonNums(String lessonNums) {
            this.lessonNums = lessonNums;
        }

        public void setLecName(String lecName) {
            this.lecName = lecName;
        }

        public void setCourseTitle(String courseTitle) {
            this.courseTitle = courseTitle;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes six strings in an order that the constructor at the end of this class reads back
         * one for one.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.courseId);
            dest.writeString(this.imgUrl);
            dest.writeString(this.lessonNums);
            dest.writeString(this.lecName);
            dest.writeString(this.courseTitle);
            dest.writeString(this.learnedNums);
        }

        public PackCourseEntity() {
        }

        /**
         * Must read in the same order as writeToParcel above, or the title, lecturer and counts
         * end up swapped.
         */
        protected PackCourseEntity(Parcel in) {
            this.courseId = in.readString();
            this.imgUrl = in.readString();
            this.lessonNums = in.readString();
            this.lecName = in.readString();
            this.courseTitle = in.readString();
            this.learnedNums = in.readString();
        }

        /**
         * The outer PackageDetail constructor passes this Creator to createTypedArrayList to
         * rebuild the course list.
         */
        public static final Creator<PackCourseEntity> CREATOR = new Creator<PackCourseEntity>() {
            @Override
            public PackCourseEntity createFromParcel(Parcel source) {
                return new PackCourseEntity(source);
            }

            @Override
            public PackCourseEntity[] newArray(int size) {
                return new PackCourseEntity[size];
            }
        };
    }
}

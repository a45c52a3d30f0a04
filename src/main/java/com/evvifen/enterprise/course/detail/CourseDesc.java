/*
 * Holds a course's introduction data, filled by Gson from the course-intro reply and carried
 * between screens as a Parcelable. Gson matches JSON keys to the private field names, and @Keep
 * stops a shrinker from renaming those fields. Getters return the raw fields except the title,
 * which is entity-decoded when read, and the period, which gets a unit suffix.
 */
package com.evvifen.enterprise.course.detail;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class CourseDesc implements Parcelable {

  private  String imgUrl;
  private String courseId;
  private String desc;
  private String courseTitle;
  private String lessonNums;
  private LecturerInfo lecturerInfo;
  /**
   * status is the only primitive field, so it stays 0 when the JSON has no such key.
   */
  private int status;

  private String teachingAims;
  private String targetAudience;

  public String getTargetAudience() {
    return targetAudience;
  }

  public void setTargetAudience(String targetAudience) {
    this.targetAudience = targetAudience;
  }

  public String getTeachingAims() {
    return teachingAims;
  }

  public void setTeachingAims(String teachingAims) {
    this.teachingAims = teachingAims;
  }

  public String getExpire() {
    return expire;
  }

  public void setExpire(String expire) {
    this.expire = expire;
  }

  public String getIsExpired() {
    return isExpired;
  }

  public void setIsExpired(String isExpired) {
    this.isExpired = isExpired;
  }

  public String getNotice() {
    return notice;
  }

  public void setNotice(String notice) {
    this.notice = notice;
  }

  /**
   * These three fields sit below their accessors but are parcelled like the rest; isExpired is
   * kept as a string, not a boolean.
   */
  private String notice;
  private String expire;
  private String isExpired;

  public CourseDesc() {

  }




  /**
   * The id and name accessors map onto courseId and courseTitle, so the JSON must use those field
   * names for the values to be filled.
   */
  public String getId() {
    return courseId;
  }

  public void setId (String id) {
    courseId = id;
  }


  public String getDesc(){
    return desc;
  }

  public void setDesc(String desc){
    this.desc = desc;
  }

  public String getImgUrl(){
    return imgUrl;
  }


  /**
   * Decodes HTML entities and stores the result back into the field. "&amp;" is decoded first, so
   * "&amp;lt;" ends up as "<". A null title throws inside the try and is returned as null.
   */
  public String getName(){
    try {
      courseTitle = courseTitle.replaceAll("&amp;", "&");
      courseTitle = courseTitle.replaceAll("&lt;", "<");
      courseTitle = courseTitle.replaceAll("&gt;", ">");
      courseTitle = courseTitle.replaceAll("&quot;", "\"");
      courseTitle = courseTitle.replaceAll("&apos;", "\'");
      courseTitle = courseTitle.replaceAll("&nbsp;"," ");
    }catch (Exception e){
      e.printStackTrace();
    }

    return courseTitle;
  }


  public void setName (String name) {
    courseTitle = name;
  }

  /**
   * Appends the unit suffix to the raw count, so a missing count yields the text "null" before the
   * suffix.
   */
  public String getPeriod(){
    return lessonNums + "课时";
  }
  public String getPeriodCount(){
    return  lessonNums;
  }
  public void setPeriod(String period){
    this.lessonNums = period;
  }
  public LecturerInfo getLecturerInfo(){ return lecturerInfo; }

  public void setLecturerInfo(LecturerInfo author){
    this.lecturerInfo = author;
  }

  public int getStatus(){ return status; }

  public void setStatus(int status){
    this.status = status;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Write order must match the Parcel constructor field for field: a Parcel has no keys, so
   * swapping two lines silently shifts every later value. LecturerInfo goes in as a Serializable,
   * so that type has to stay Serializable.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.imgUrl);
    dest.writeString(this.courseId);
    dest.writeString(this.desc);
    dest.writeString(this.courseTitle);
    dest.writeString(this.lessonNums);
    dest.writeSerializable(this.lecturerInfo);
    dest.writeString(this.expire);
    dest.writeString(this.isExpired);
    dest.writeInt(this.status);
    dest.writeString(this.notice);
    dest.writeString(this.teachingAims);
    dest.writeString(this.targetAudience);

  }

  /**
   * Reads fields in exactly the order writeToParcel wrote them, with status as the one int between
   * isExpired and notice.
   */
  protected CourseDesc(Parcel in) {
    this.imgUrl = in.readString();
    this.courseId = in.readString();
    this.desc = in.readString();
    this.courseTitle = in.readString();
    this.lessonNums = in.readString();
    this.lecturerInfo = (LecturerInfo) in.readSerializable();
    this.expire = in.readString();
    this.isExpired = in.readString();
    this.status = in.readInt();
    this.notice = in.readString();
    this.teachingAims = in.readString();
    this.targetAudience = in.readString();

  }

  public static final Parcelable.Creator<CourseDesc> CREATOR = new Parcelable.Creator<CourseDesc>() {
    @Override public CourseDesc createFromParcel(Parcel source) {
      return new CourseDesc(source);
    }

    @Override public CourseDesc[] newArray(int size) {
      return new CourseDesc[size];
    }
  };
}

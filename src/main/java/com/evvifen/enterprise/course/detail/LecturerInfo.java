/*
 * Holds a lecturer's name, picture address, description and level as read-only strings. Being
 * Serializable lets it be written out together with the object that carries it.
 */
package com.evvifen.enterprise.course.detail;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * Lecturer of a course, filled by Gson from courseIntro's "lecturerInfo" object. It travels inside
 * CourseDesc's Parcel through Java serialization.
 */
@Keep
public class LecturerInfo implements Serializable {
  private String name;
  private String imgUrl;
  private String desc;
  /**
   * Lecturer level "1" to "5".
   */
  private String level;

  /**
   * Nothing in this class sets the fields, so each getter returns null when the JSON had no such
   * key.
   */
  public String getName() {
    return name;
  }

  public String getImgUrl() {
    return imgUrl;
  }

  public String getDesc() {
    return desc;
  }

  public String getLevel() {
    return level;
  }
}

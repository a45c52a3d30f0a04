/*
 * Declares a loader that requests filters for a type string, and a callback that receives each
 * parsed Category list through its own method.
 */
package com.evvifen.enterprise.course.course_list.filter;

import java.util.ArrayList;

public interface CourseFilterContract {
  interface FilterTypeLoader {
    void loadFilters(String type);
  }

  interface CategoryFilterCallback<T> {
    void onCategoryList(ArrayList<Category> categoryArrayList);

    void onDiffList(ArrayList<Category> categoryArrayList);

    void onStatusList(ArrayList<Category> categoryArrayList);

    void onCourseTypeList(ArrayList<Category> categoryArrayList);
  }
}

/*
 * Relays a course-detail request from the view to CourseIntroApi with the signed-in user's id and
 * passes the outcome straight back: a parsed CourseDesc goes to onBusinessSuccess, a failure to
 * onBusinessFailed.
 */
package com.evvifen.enterprise.course.detail;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.Constant;

class CourseDetailPresenterImpl implements CourseDetailContract.CourseDetailPresenter {
  private final CourseDetailContract.CourseDetailView<CourseDesc> view;
  private final CourseIntroApi courseDetailApi;

  CourseDetailPresenterImpl(CourseDetailContract.CourseDetailView<CourseDesc> view) {
    this.view = view;
    courseDetailApi = new CourseIntroApi();
  }

  @Override public void loadCourseDetail(String courseId) {
    courseDetailApi.requestCourseDetail(courseId, Constant.getUserId(), new Callbacks.Callback<CourseDesc>() {
      @Override public void onSuccess(CourseDesc detail) {
        view.onBusinessSuccess(detail);
      }

      // Whatever the parameter names say, the first argument holds the message CourseIntroApi
      // received and the second its code, so the view gets message then code.
      @Override public void onFailure(String code, String content) {
        view.onBusinessFailed(code, content);
      }
    });
  }

  @Override public void buyCourse(String courseId, String quanCode) {

  }

  @Override public void loadCoupons(String courseId) {

  }

  @Override public void checkPurchase(String courseId) {

  }

  @Override public void applyCoupon(String quanCode) {

  }

  @Override public void refreshCourse(String courseId) {

  }
}

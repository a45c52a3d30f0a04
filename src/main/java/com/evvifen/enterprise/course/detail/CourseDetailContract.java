package com.evvifen.enterprise.course.detail;

import com.evvifen.enterprise.BusinessCallback;
import com.evvifen.enterprise.personal.coupon.Coupon;

import java.util.ArrayList;

/**
 * Presenter actions for the course detail screen and the view callbacks that report their
 * outcomes.
 */
interface CourseDetailContract {
  interface CourseDetailPresenter {
    void loadCourseDetail(String courseId);
    void buyCourse(String courseId, String couponCode);
    void loadCoupons(String courseId);
    void checkPurchase(String courseId);
    void applyCoupon(String couponCode);
    void refreshCourse(String courseId);
  }

  /**
   * Business success and failure also reach the view through BusinessCallback.
   */
  interface CourseDetailView<T> extends BusinessCallback<T> {
    void onError(String err);
    void onError(String code, String err);
    void onResult(String v);
    void onResult(String text, String code);
    void onCouponsLoaded(ArrayList<Coupon> t);
    void onActionStarted();
    void onActionFinished();
    void onActionFailed(String errCode, String msg);
    boolean isActive();
  }
}

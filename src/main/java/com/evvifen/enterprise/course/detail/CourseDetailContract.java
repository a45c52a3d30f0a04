/*
 * Pairs a presenter for course detail, purchase, coupon and refresh actions with the view it
 * reports to; the view inherits BusinessCallback, through which a loaded detail of type T arrives.
 * The contract is package-private, so only this package implements or calls it.
 */
package com.evvifen.enterprise.course.detail;

import com.evvifen.enterprise.BusinessCallback;
import com.evvifen.enterprise.personal.coupon.Coupon;

import java.util.ArrayList;

interface CourseDetailContract {
  interface CourseDetailPresenter {
    void loadCourseDetail(String courseId);
    void buyCourse(String courseId, String couponCode);
    void loadCoupons(String courseId);
    void checkPurchase(String courseId);
    void applyCoupon(String couponCode);
    void refreshCourse(String courseId);
  }

  interface CourseDetailView<T> extends BusinessCallback<T> {
    void showCourseTitle(String courseName);
    void showError(String message, String errorCode);
    void showPrice(String formatPrice);
    void onPayResult(String message, String errorCode);
    void showCoupons(ArrayList<Coupon> list);
    void showLoading();
    void hideLoading();
    void showPurchaseError(String message, String errorCode);
    boolean hasCoupons();
  }
}

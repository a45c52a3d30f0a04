package com.evvifen.enterprise.course.review;

import com.evvifen.enterprise.PagedCallback;

import java.util.ArrayList;

/**
 * 课程评价主界面
 *
 */
interface ReviewContract {

	interface ReviewView<T> extends PagedCallback<T> {
		/**
		 * 提交评价成功
		 */
		void onAddSuccess();

		/**
		 * 提交评价失败
		 */
		void onAddFailed(String errorInfo, String type);

		/**
		 * 获取课程包中的课程列表成功
		 */
		void showReviewCourses(ArrayList<ReviewCourse> courseList);
	}

	/**
	 * Each call is asynchronous, and results arrive only through the ReviewView callbacks.
	 */
	interface ReviewPresenter {
		/**
		 *
		 * @param courseId 课程id
		 * @param page 加载第几页
		 */
		void loadReviews(String courseId, String page);

		/**
		 *
		 * @param realScore    真实度
		 * @param showScore    实用度
		 * @param serviceScore 服务态度
		 * @param speedScore   更新速度
		 */
		void addReview(String courseId, String realScore, String showScore, String serviceScore,
				String speedScore, String content);

		/**
		 *
		 * @param tradeNumber 课程包的tradeNumber
		 */
		void loadPackageCourses(String tradeNumber);
	}
}

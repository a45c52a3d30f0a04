/*
 * Handles reviews for a course: paged loading of its reviews, submitting a review with four scores
 * and text, and loading the courses in a package so they can be reviewed. Each method builds a
 * TreeMap of query parameters, adds the common parameters through HttpUtils, and sends an
 * asynchronous GET whose callback reports to the ReviewView. Only the review list keeps state
 * between calls, so that load-more pages can be appended. Parse errors in the two list loads end
 * in onBusinessFailed(null, null), while server failures pass their message and code through.
 */
package com.evvifen.enterprise.course.review;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

class ReviewPresenterImpl implements ReviewContract.ReviewPresenter {
	private final ReviewContract.ReviewView<ArrayList<Review>> view;
	/**
	 * Not final because a fresh load replaces it with the parsed list. Load-more grows it in
	 * place, and the view receives this same object each time.
	 */
	private ArrayList<Review> reviews = new ArrayList<>();

	ReviewPresenterImpl(ReviewContract.ReviewView<ArrayList<Review>> reviewView) {
		view = reviewView;
	}

	/**
	 *
	 * @param courseId 课程id
	 * @param page 加载第几页
	 */
	@Override
	public void loadReviews(String courseId, String page) {
		String url = "https://app.example/api/app.php";
		TreeMap<String, String> params = new TreeMap<>();
		params.put("do", "course");
		params.put("m", "appraiseList");
		params.put("userId", Constant.getUserId());
		params.put("courseId", courseId);
		params.put("deviceId", CtoApplication.getInstance().getSysVer());
		// The page is passed through as given, with no check.
		params.put("page", page);

		JsonResultCallback handler = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject, String msg) {
				try {
					// pageTotal is required: a missing key makes getString throw, and a non-number
					// makes parseInt throw. Both cases end in the catch, so no list is delivered.
					view.setPageTotal(Integer.parseInt(jsonObject.getString("pageTotal")));
					String jsonList = jsonObject.getString("comentList");

					// When this check rejects the string, the view gets onBusinessSuccess(null)
					// rather than an empty list, so it must handle null.
					if (SystemUtils.isValidString(jsonList)) {

						Gson gson = new Gson();
						Type type = new TypeToken<ArrayList<Review>>() {
						}.getType();

						ArrayList<Review> reviewList = gson.fromJson(jsonList, type);

						// With load-more, 10 held reviews plus 10 new ones give 20. Otherwise the
						// parsed list replaces the held one, unless Gson returned null, in which
						// case the old reviews stay.
						if (view.isLoadingMore()) {
							reviews.addAll(reviewList);
						} else if (reviewList != null) {
							reviews = reviewList;
						}
						view.onBusinessSuccess(reviews);
					} else {
						view.onBusinessSuccess(null);
					}
				} catch (Exception e) {
					// The exception itself is dropped; the view gets only null for both message
					// and type.
					view.onBusinessFailed(null,null);
				}
			}

			@Override
			public void onFailure(String msg, String code) {
				view.onBusinessFailed(msg, code);
			}
		});

		HttpUtils.getAsync(url, HttpUtils.addCommonParams(params), handler);
	}

	/**
	 *
	 * @param realScore    真实度
	 * @param showScore    实用度
	 * @param serviceScore 服务态度
	 * @param speedScore   更新速度
	 */
	@Override
	public void addReview(String courseId, String realScore, String showScore, String serviceScore, String speedScore, String content) {
		String url = "https://app.example/api/app.php";
		TreeMap<String, String> params = new TreeMap<>();
		params.put("do", "course");
		params.put("m", "addAppraise");
		params.put("userId", Constant.getUserId());
		params.put("courseId", courseId);
		params.put("realScore", realScore);
		params.put("showScore", showScore);
		params.put("serviceScore", serviceScore);
		params.put("speedScore", speedScore);
		params.put("content", content);

		JsonResultCallback handler = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject, String msg) {
				// The response body is ignored, so any success callback counts as a submitted
				// review.
				view.onAddSuccess();
			}

			@Override
			public void onFailure(String msg, String code) {
				view.onAddFailed(msg, code);
			}
		});

		// The scores and content are sent as given, with no range or empty check.
		HttpUtils.getAsync(url, HttpUtils.addCommonParams(params), handler);
	}

	/**
	 *
	 * @param tradeNumber 课程包的tradeNumber
	 */
	@Override
	public void loadPackageCourses(String tradeNumber) {
		String url = "https://app.example/api/app.php";
		TreeMap<String, String> params = new TreeMap<>();
		params.put("do", "package");
		params.put("m", "appraise");
		params.put("userId", Constant.getUserId());
		params.put("tradeNumber", tradeNumber);

		JsonResultCallback handler = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject, String msg) {
				try {
					// itemList is required. If it is missing, getString throws and the view gets
					// onBusinessFailed(null, null), the same callback that loadReviews uses for
					// its failures.
					String jsonList = jsonObject.getString("itemList");

					if (SystemUtils.isValidString(jsonList)) {

						Gson gson = new Gson();
						Type type = new TypeToken<ArrayList<ReviewCourse>>() {}.getType();

						ArrayList<ReviewCourse> courseList = gson.fromJson(jsonList, type);
						// The parsed list is passed straight on and not stored, so each call
						// stands alone.
						view.showReviewCourses(courseList);
					} else {
						view.showReviewCourses(null);
					}
				} catch (Exception e) {
					view.onBusinessFailed(null,null);
				}
			}

			@Override
			public void onFailure(String msg, String code) {
				view.onBusinessFailed(msg, code);
			}
		});

		HttpUtils.getAsync(url, HttpUtils.addCommonParams(params), handler);
	}
}

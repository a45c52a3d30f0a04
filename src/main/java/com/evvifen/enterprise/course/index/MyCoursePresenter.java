/*
 * Loads the user's courses or course packages page by page for an IndexView. load() reads the
 * paging and filter values from the view, sends one asynchronous GET, and in the callback parses
 * courseList and packetList with Gson. The parsed items go into two lists that live as long as the
 * presenter: each list is replaced on a fresh load and appended to when the view reports load-more
 * for it. The request type then decides whether the course list goes to onBusinessSuccess or the
 * package list goes to showPackages.
 */
package com.evvifen.enterprise.course.index;

import android.text.TextUtils;

import com.evvifen.enterprise.course.course_list.Course;
import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.course_package.Package;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 加载我的课程、课程包列表
 */
public class MyCoursePresenter implements IndexContract.IndexPresenter {

	private final IndexContract.IndexView<ArrayList<ICourseItem>> view;
	/**
	 * These lists hold pages across calls, and the view receives these same objects, so a later
	 * load changes lists the view already holds.
	 */
	private final ArrayList<ICourseItem> courseList = new ArrayList<>(100);
	private final ArrayList<ICourseItem> packageList = new ArrayList<>(100);

	public MyCoursePresenter(IndexContract.IndexView<ArrayList<ICourseItem>> view) {
		this.view = view;
	}

	@Override
	public void load() {
		String url = "https://app.example/api/app.php";
		TreeMap<String, String> params = new TreeMap<>();
		params.put("do", "user");
		params.put("m", "mycourse");
		params.put("userId", Constant.getUserId());

		// Kept final because the callback reads it later to choose the success target and to tag
		// failures.
		final String type = view.getType();
		params.put("type", type);
		params.put("pageSize", "20");
		// Page size is fixed at 20, and the page number comes from the view, so the view must
		// advance getPage() itself before asking for the next page.
		params.put("page", String.valueOf(view.getPage()));
		params.put("pid", view.getPackId());
		params.put("cid", view.getCourseId());
		params.put("studyId", view.getStudyId());
		params.put("courseType", view.getCourseType());
		params.put("status", view.getStatus());

		if (IndexContract.IndexView.TYPE_COURSE.equals(type)) {
			// 仅课程类型时传 diffId
			params.put("diffId", view.getDiffId());
		}

		HttpUtils.addCommonParams(params);

		HttpUtils.getAsync(url, params, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject, String msg) {

				try {
					// 获取分页信息
					if (jsonObject.has("pageTotal")) { // 可能不带这个参数
						// When the key is absent, the view keeps its previous total. A non-numeric
						// value makes parseInt throw, and the catch below turns that into a
						// failure.
						String pageTotal = jsonObject.getString("pageTotal");
						view.setTotalPage(Integer.parseInt(pageTotal));
					}
					Gson gson = new Gson();

					// optString gives an empty string for a missing key, so the view may receive
					// empty counts.
					String courseCount = jsonObject.optString("courseCount");
					String packCount = jsonObject.optString("packCount");

					view.showCounts(courseCount, packCount);

					// 课程列表、课程包
					String course = jsonObject.optString("courseList");
					String packet_list = jsonObject.optString("packetList");
					ArrayList<Course> courseList = null;
					ArrayList<Package> packageList = null;
					// 课程
					if (!TextUtils.isEmpty(course)) {
						Type courses = new TypeToken<List<Course>>() {
						}.getType();
						courseList = gson.fromJson(course, courses);
					}
					// 课程包
					if (!TextUtils.isEmpty(packet_list)) {
						Type type = new TypeToken<List<Package>>() {
						}.getType();
						packageList = gson.fromJson(packet_list, type);
					}

					// A null list means the key was missing or empty, so that stored list is
					// neither cleared nor appended. For example, a course response without
					// packetList leaves the earlier packages in place.
					if (courseList != null) { // 课程
						// A fresh load clears the list first. With load-more, a second page of 20
						// on top of 20 held items gives 40.
						if (!view.isCourseLoadMore()) {
							MyCoursePresenter.this.courseList.clear();
						}
						MyCoursePresenter.this.courseList.addAll(courseList);
					}
					if (packageList != null) { // 课程包
						if (!view.isPackageLoadMore()) {
							MyCoursePresenter.this.packageList.clear();
						}
						MyCoursePresenter.this.packageList.addAll(packageList);
					}

					// This type is the outer request type, because the Type declared above is
					// scoped to its if block.
					if (IndexContract.IndexView.TYPE_COURSE.equals(type)) {
						view.onBusinessSuccess(MyCoursePresenter.this.courseList);
					} else {
						view.showPackages(MyCoursePresenter.this.packageList);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// 解析出错时按失败回调处理
					onFailure(e.getMessage(), null);
				}
			}

			@Override
			public void onFailure(String msg, String code) {
				view.onBusinessFailed(msg, type);
			}
		}));
	}
}

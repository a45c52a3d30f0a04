/*
 * Fetches one page of courses or course packages for the chosen filters and hands the result to a
 * list view. requestResources builds the query from its arguments and the view's type and page,
 * sends it asynchronously, and in the callback parses counts, page total and both lists with Gson.
 * Results accumulate in two presenter-owned lists; a refresh replaces them and a load-more
 * appends. The same list objects go to the view each time, so a later response changes what the
 * view already holds.
 */
package com.evvifen.enterprise.index;

import android.text.TextUtils;

import com.evvifen.enterprise.course.course_list.Course;
import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class CourseResourcePresenter implements CourseContract.ResourceRequester {
    private final CourseContract.CourseListView view;
    /**
     * Each starts with room for 100 items and grows past that as pages are appended.
     */
    private final ArrayList<ICourseItem> courses = new ArrayList<>(100);
    private final ArrayList<ICourseItem> packages = new ArrayList<>(100);

    public CourseResourcePresenter(CourseContract.CourseListView view) {
        this.view = view;
    }

    @Override
    public void requestResources(final String cateId, String subCateId, String sortType, String diffId) {
        // TreeMap keeps the parameters sorted by key; addCommonParams is called on this same map
        // before the request is sent.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "resource");
        params.put("m", "course");
        params.put("userId", Constant.getUserId());
        // Read once and captured, so the response is routed by the type in force when the request
        // was made, even if the view switches type meanwhile.
        final String type = view.getType();
        params.put("type", type);
        params.put("pid", cateId);
        params.put("cid", subCateId);
        params.put("buyId", sortType);
        // diffId is sent only for course requests; package requests omit it.
        if (CourseContract.CourseListView.TYPE_COURSE.equals(type)) {
            params.put("diffId", diffId);
        }
        params.put("pageSize", "20");
        params.put("page", String.valueOf(view.getPage()));
        HttpUtils.addCommonParams(params);

        HttpUtils.getAsync(
                "https://app.example/api/app.php",
                params,
                new JsonResultCallback(new JsonResultHandler.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject obj, String msg) {
                        try {
                            // pageTotal arrives as a string: "3" becomes setPageTotal(3), and a
                            // non-numeric value throws, which the catch below turns into a
                            // failure.
                            if (obj.has("pageTotal"))
                                view.setPageTotal(Integer.parseInt(obj.getString("pageTotal")));

                            Gson gson = new Gson();
                            // optString yields an empty string when a key is absent, so the view
                            // can receive empty counts.
                            String courseCount = obj.optString("courseCount");
                            String packCount = obj.optString("packCount");
                            view.setCounts(courseCount, packCount);
                            String jsonCourses = obj.optString("courseList");
                            String jsonPackages = obj.optString("packetList");

                            List<Course> courses = null;
                            List<com.evvifen.enterprise.course_package.Package> packages = null;

                            // An absent or empty list string leaves the variable null, which skips
                            // the merge below and keeps the stored list unchanged.
                            if (!TextUtils.isEmpty(jsonCourses))
                                courses = gson.fromJson(jsonCourses, new TypeToken<List<Course>>() {
                                }.getType());
                            if (!TextUtils.isEmpty(jsonPackages))
                                packages = gson.fromJson(jsonPackages, new TypeToken<List<com.evvifen.enterprise.course_package.Package>>() {
                                }.getType());

                            if (courses != null) {
                                // A response that is not a load-more clears the stored list first:
                                // page 1 with 20 items replaces everything, while a load-more page
                                // 2 brings the total to 40.
                                if (!view.isLoadMoreCourses()) {
                                    CourseResourcePresenter.this.courses.clear();
                                }
                                CourseResourcePresenter.this.courses.addAll(courses);

                            }
                            if (packages != null) {
                                if (!view.isLoadMorePackages()) {
                                    CourseResourcePresenter.this.packages.clear();
                                }
                                CourseResourcePresenter.this.packages.addAll(packages);
                            }

                            // Both lists are merged, but only the one matching the captured type
                            // is delivered: courses through onBusinessSuccess, otherwise packages
                            // through showPackages.
                            if (CourseContract.CourseListView.TYPE_COURSE.equals(type)) {
                                view.onBusinessSuccess(CourseResourcePresenter.this.courses);
                            } else view.showPackages(CourseResourcePresenter.this.packages);
                        } catch (Exception e) {
                            // Any parse or view error is reported as a failure with null code.
                            e.printStackTrace();
                            onFailure(e.getMessage(), null);
                        }
                    }

                    @Override
                    public void onFailure(String errMsg, String code) {
                        // Failures carry the request type captured above rather than the server's
                        // code.
                        view.onBusinessFailed(errMsg, type);
                    }
                })
        );
    }
}

/*
 * Requests the filter groups for one type from the app API and turns each JSON array in the reply
 * into a list of Category with Gson. loadFilters builds the query, HttpUtils adds shared
 * parameters and sends it asynchronously, and the success handler hands each list that is present
 * to the matching callback method. The presenter holds no state besides the callback given at
 * construction.
 */
package com.evvifen.enterprise.course.course_list.filter;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseFilterPresenter implements CourseFilterContract.FilterTypeLoader {
  private final CourseFilterContract.CategoryFilterCallback<ArrayList<Category>> callback;

  public CourseFilterPresenter(CourseFilterContract.CategoryFilterCallback<ArrayList<Category>> callback) {
    this.callback = callback;
  }

  @Override
  public void loadFilters(String type) {
    // A TreeMap keeps the parameters sorted by key; all_category is sent as 0 and userId comes
    // from the signed-in user.
    TreeMap<String, String> treeMap = new TreeMap<>();
    treeMap.put("do","other");
    treeMap.put("m","category");
    treeMap.put("userId",Constant.getUserId());
    treeMap.put("all_category","0");
    treeMap.put("type",type);
    // Common parameters must be merged before the request goes out, since this same map is what
    // getAsync sends.
    HttpUtils.addCommonParams(treeMap);
    HttpUtils.getAsync("https://app-server.example/api/app.php", treeMap, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
      @Override
      public void onSuccess(JSONObject result, String msg) {
        try {
          ArrayList<Category> diffList;
          ArrayList<Category> categoryList;
          ArrayList<Category> statusList;
          ArrayList<Category> courseTypeList;

          Gson gson = new Gson();
          JSONArray diffJV;
          JSONArray categoryJV;
          JSONArray statusJV;
          JSONArray courseTypeJV;

          // optJSONArray returns null for a missing key, so only the lists that were present are
          // delivered.
          diffJV = result.optJSONArray("diff");
          categoryJV = result.optJSONArray("category");
          statusJV = result.optJSONArray("status");
          courseTypeJV = result.optJSONArray("courseType");

          // Lists are delivered in the order category, diff, status, courseType; if one fails to
          // parse, the catch below skips every delivery after it.
          if (categoryJV != null){
            categoryList = parseCategories(gson, categoryJV.toString());
            callback.onCategoryList(categoryList);
          }

          if (diffJV != null){
            diffList = parseCategories(gson, diffJV.toString());
            callback.onDiffList(diffList);
          }

          if (statusJV != null){
            statusList = parseCategories(gson, statusJV.toString());
            callback.onStatusList(statusList);
          }

          if (courseTypeJV != null){
            courseTypeList = parseCategories(gson, courseTypeJV.toString());
            callback.onCourseTypeList(courseTypeList);
          }
        }catch (Exception e){
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(String msg, String code) {
      }
    }));
  }

  /**
   * Returns null only for an empty string; an empty JSON array prints as "[]", so it yields an
   * empty list rather than null.
   */
  private ArrayList<Category> parseCategories(@NonNull Gson gson,
                                              @NonNull String json) {
    return TextUtils.isEmpty(json) ? null
        : gson.fromJson(json, new com.google.gson.reflect.TypeToken<ArrayList<Category>>() {}.getType());
  }
}

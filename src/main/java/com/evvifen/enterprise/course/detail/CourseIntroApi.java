/*
 * Fetches one course's introduction for a user and hands it to the caller as a CourseDesc. The
 * reply object is turned back into a string and mapped by Gson onto CourseDesc field by field;
 * request failures are forwarded as message and code.
 */
package com.evvifen.enterprise.course.detail;

import android.text.TextUtils;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;

import java.util.TreeMap;

import org.json.JSONObject;

public class CourseIntroApi {


    public void requestCourseDetail(
            String id, String userId, final Callbacks.Callback<CourseDesc> callback) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "course");
        params.put("m", "courseIntro");
        params.put("userId", userId);
        params.put("courseId", id);
        JsonResultCallback jsonHandler = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response, String msg) {

                // A null reply or a Gson parse error lands in the catch and is only printed, so in
                // that case neither callback method is called.
                try {
                    if (!TextUtils.isEmpty(response.toString())) {
                        Gson gson = new Gson();
                        CourseDesc detail = gson.fromJson(response.toString(), CourseDesc.class);
                        callback.onSuccess(detail);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                callback.onFailure(msg, code);
            }
        });
        // Shared parameters must be merged into the map before getAsync sends it.
        HttpUtils.addCommonParams(params);
        HttpUtils.getAsync("https://app-server.example/api/app.php", params, jsonHandler);
    }
}

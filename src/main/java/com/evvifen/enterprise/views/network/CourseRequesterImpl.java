/*
 * Sends an asynchronous GET for a course, built from fixed action parameters, the course, type and
 * current user ids, and the shared common parameters, then reports the outcome to the
 * ResultCallback.
 */
package com.evvifen.enterprise.views.network;

import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;

import java.util.TreeMap;

import org.json.JSONObject;

public class CourseRequesterImpl implements ApiCallbacks.CourseRequester {

    public final ApiCallbacks.ResultCallback callback;

    public CourseRequesterImpl(ApiCallbacks.ResultCallback callback) {
        this.callback = callback;
    }


    @Override
    public void requestCourse(String courseId, String typeId) {
        // A TreeMap keeps the parameters sorted by key.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "course");
        params.put("m", "regstudy");
        params.put("courseId", courseId);
        params.put("typeId", typeId);
        params.put("userId", Constant.getUserId());
        HttpUtils.addCommonParams(params);

        HttpUtils.getAsync("https://service.example/api/app.php", params, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // Only the message reaches the caller; the returned JSON data is dropped.
                callback.onSuccess(message);
            }

            @Override
            public void onFailure(String title, String message) {
                // The caller's onFailure receives the failure title, not the failure message.
                callback.onFailure(title);
            }
        }));
    }
}

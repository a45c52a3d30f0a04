/*
 * Sends study records and logs to the app API as parameter maps. uploadStudyRecord sends one
 * position, either blocking the calling thread or asynchronously depending on isActivity, and
 * reports the outcome through a Callbacks.Callback. uploadOfflineRecord sends a JSON batch
 * synchronously and returns whether the server accepted it. uploadLog sends a prepared map
 * asynchronously.
 */
package com.evvifen.enterprise.foundation.log;

import okhttp3.Response;

import android.support.annotation.WorkerThread;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUploader {

    void uploadStudyRecord(String userId, String courseId, String videoId, String dt, String htime,
                           String pt, String uuid, boolean isActivity, final Callbacks.Callback<String> callback) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "user");
        params.put("m", "saveStudyRecord");
        params.put("courseId", courseId);
        params.put("videoId", videoId);
        params.put("userId", userId);
        params.put("dt", dt);
        params.put("htime", htime);
        params.put("pt", pt);
        params.put("uuid", uuid);
        // sessionId takes the system value from the application object, the same value that
        // CommonParams uses for cookieId.
        params.put("sessionId", CtoApplication.getInstance().getSysVer());
        params = HttpUtils.addCommonParams(params);

        // When isActivity is false, the request runs synchronously, so the caller waits for the
        // response. An IOException is printed, and neither callback method runs.
        if (!isActivity) {
            try {
                // The result of isSuccessful() alone picks between onSuccess and onFailure. The
                // body is not read, and failure passes null code and message.
                if (HttpUtils.getSync("https://api.example/api/app.php", params).isSuccessful()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(null, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Otherwise the request is asynchronous, and JSON result handling decides between
            // success and failure; success always passes null, not the response.
            HttpUtils.getAsync("https://api.example/api/app.php", params, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
                @Override
                public void onSuccess(JSONObject result, String msg) {
                    callback.onSuccess(null);
                }

                @Override
                public void onFailure(String error, String msg) {
                    callback.onFailure(error, msg);
                }
            }));
        }
    }

    @WorkerThread
    boolean uploadOfflineRecord(String pointInfoList) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "user");
        params.put("m", "saveStudyRecordOffline");
        params.put("userId", Constant.getUserId());
        params.put("sessionId", CtoApplication.getInstance().getSysVer());
        params.put("pointInfoList", pointInfoList);
        HttpUtils.addCommonParams(params);

        Response resp = null;
        try {
            resp = HttpUtils.getSync("https://api.example/api/app.php", params);
            // Returns true only when the HTTP status is successful and the JSON body has a success
            // field of "0"; a non-success status, an unparsable body or an IOException all give
            // false.
            if (resp.isSuccessful()) {
                // The body can be read only once, so it is held as content before parsing.
                String content = resp.body().string();
                try {
                    JSONObject object = new JSONObject(content);
                    String success = object.optString("success");
                    if ("0".equals(success)) {
                        // success.
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    void uploadLog(TreeMap<String, String> params, final Callbacks.Callback<String> callback) {
        // The map gets the common parameters first. The callback sees null on success, and the
        // handler's error and message on failure.
        params = HttpUtils.addCommonParams(params);
        HttpUtils.getAsync("https://api.example/api/app.php", params, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result, String msg) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(String error, String msg) {
                callback.onFailure(error, msg);
            }
        }));
    }
}

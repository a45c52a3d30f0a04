/*
 * Builds POST requests to one app endpoint for three actions (video link, paged chapter list,
 * learning-code check) and turns JsonResultCallback results into the app's Callbacks types.
 * Parameters are collected in a TreeMap, so any code that iterates the map sees the keys in sorted
 * order. The video-link request signs its own parameters and returns the Call; the other two add
 * the common parameters through HttpUtils.addCommonParams and return nothing. Parse errors are
 * reported differently: as onFailure(null, null) for chapter lists and as onSuccess(null) for the
 * learning-code check.
 */
package com.evvifen.enterprise.player;

import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.encoding.Base64Util;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.evvifen.enterprise.utils.http.Md5Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.Call;

import org.json.JSONObject;

public class VideoApi {

    /** 请求点播视频的相关数据 */
    public Call requestVideoLink(long timeout, Chapter chapter, final Callbacks.Callback<JSONObject> callback) {
        final TreeMap<String, String> params = new TreeMap<>();

        params.put("do", "video");
        params.put("m", "video");
        final String lessonId = chapter.getId();
        params.put("courseId", chapter.getCourseId());
        params.put("videoId", lessonId);
        // A logged-in user sends the client id; anyone else sends "0".
        params.put("userId", Constant.isLogin() ? CtoApplication.getInstance().getClientId() : "0");
        final String sign = Base64Util.decode("ZUR1XzUxQ3RvX3NpeXVhblRsdw==");
        // videoSign is the MD5 of the lesson id joined with the decoded constant.
        params.put("videoSign", Md5Utils.md5(lessonId + sign));
        params.put("ver", "1.2.0");
        params.put("time", HttpUtils.currentTimestamp());
        params.put("devices", "Android");
        params.put("deviceNumber", CtoApplication.getInstance().getSysVer());
        // signNew covers the parameters without sign, and sign then covers the map including
        // signNew, so swapping these two lines changes both values.
        params.put("signNew", HttpUtils.computeUserSign(params));
        params.put("sign", HttpUtils.computeRawSign(params));

        final JsonResultCallback jrc = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json, String noticeMsg) {
                if (callback != null) {
                    // A null JSON becomes an empty object, so callers never get null on success
                    // and optString then returns empty strings.
                    callback.onSuccess(json == null ? new JSONObject() : json);
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                if (callback != null) {
                    // An empty or null message is replaced by the get_video_link_failed string;
                    // the code is passed on unchanged.
                    if (msg == null || "".equals(msg)) {
                        msg = CtoApplication.getInstance().getString(R.string.get_video_link_failed);
                    }
                    callback.onFailure(msg, code);
                }
            }
        });
        jrc.setParseJson(true);

        // The timeout is passed to the post as given; the presenter uses 60000 milliseconds and
        // does not keep the returned Call.
        return HttpUtils.postWithTimeout(timeout, "https://service.example/api/app.php", params, jrc);
    }

    /** 章节列表, 视频选集 */
    void requestChapterList(String userId, Chapter chapter, final int page,
                            final Callbacks.ProgressCallback<ArrayList<Chapter>> listener) {

        final TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "course");
        params.put("m", "lessonList");
        params.put("userId", userId);
        params.put("tag", "1");
        params.put("courseId", chapter.getCourseId());
        params.put("page", String.valueOf(page));

        // The map returned by addCommonParams is the one that gets posted.
        final TreeMap<String, String> p2 = HttpUtils.addCommonParams(params);

        JsonResultHandler.ResultCallback callback = new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json, String notice) {
                try {
                    // Both totals arrive as strings; a missing field or bad number sends
                    // onFailure(null, null), which the presenter reports as onListLoadFail.
                    final int pageTotal = Integer.parseInt(json.getString("pageTotal"));
                    final int itemTotal = Integer.parseInt(json.getString("itemTotal"));
                    // Page info is delivered before the list, so the view gets the totals first.
                    listener.onProgress(page, itemTotal, pageTotal);

                    ArrayList<Chapter> list = null;
                    String s = json.getString("chapterList");
                    // An empty chapterList string leaves the list null, and the presenter then
                    // clears its list.
                    if (SystemUtils.isValidString(s)) {
                        list = new Gson().fromJson(s, new TypeToken<ArrayList<Chapter>>() {
                        }.getType());
                    }
                    // 将解析到的数据传递给回调
                    listener.onSuccess(list);
                } catch (Exception ex) {
                    listener.onFailure(null, null);
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                listener.onFailure(msg, code);
            }
        };

        HttpUtils.postAsync("https://service.example/api/app.php", p2, new JsonResultCallback(callback));
    }

    /** 检验学习码 */
    void requestCourseVerify(final String userId, final String courseId, String lessonId,
                             final Callbacks.Callback<BuyState> listener) {
        final TreeMap<String, String> params = new TreeMap<>();

        params.put("do", "video");
        params.put("m", "courseVerify");
        params.put("userId", userId);
        params.put("courseId", courseId);
        params.put("lessonId", lessonId);

        final JsonResultCallback jrc = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json, String notice) {
                try {
                    // A Gson parse error still calls onSuccess, with null, which the presenter
                    // treats as a finished verification.
                    if (!TextUtils.isEmpty(json.toString())) {
                        try {
                            Gson gson = new Gson();
                            BuyState bc = gson.fromJson(json.toString(), BuyState.class);
                            if (listener != null) {
                                listener.onSuccess(bc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                if (listener != null) {
                    listener.onFailure(msg, code);
                }
            }
        });

        // The return value is not used; params itself is posted afterwards.
        HttpUtils.addCommonParams(params);
        HttpUtils.postAsync("https://service.example/api/app.php", params, jrc);
    }

}

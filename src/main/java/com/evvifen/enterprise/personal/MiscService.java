/*
 * Implements MiscApi with three asynchronous posts to the app endpoint. Each request is a TreeMap
 * whose "do" is "other" and whose "m" names the action, completed by HttpUtils.addCommonParams.
 * Replies come back through JsonResultCallback: the first two methods wrap a
 * JsonResultHandler.ResultCallback that separates success from failure, while getAbout overrides
 * the raw-string onSuccess and parses the JSON itself. The service keeps no state between calls.
 */
package com.evvifen.enterprise.personal;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MiscService implements MiscApi {

    @Override
    public void getCreditOpenStatus(final Callbacks.Callback<String> callback) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("do", "other");
        map.put("m", "creditOpen");
        JsonResultCallback jsonResultCallback = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                try {
                    // Hands back the "open" value as a string. A reply without it becomes
                    // onFailure with both arguments null.
                    String isOpen = jsonObject.getString("open");
                    if (callback != null)
                        callback.onSuccess(isOpen);
                } catch (JSONException e) {
                    if (callback != null)
                        callback.onFailure(null,null);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null)
                    callback.onFailure(errorCode, errorMsg);
            }
        });
        HttpUtils.postAsync( "https://app-api.example/api/app.php", HttpUtils.addCommonParams(map), jsonResultCallback);
    }

    @Override
    public void checkVersion(String version, final String os, final Callbacks.Callback<HashMap<String, String>> callback) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("do", "other");
        map.put("m", "checkVersion");
        map.put("appVersion", version);
        // The os argument is sent under the "sid" key.
        map.put("sid", os);
        HttpUtils.addCommonParams(map);
        HttpUtils.postAsync("https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                try {
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic HashMap<String, String>
                    // type that erasure would otherwise lose, so Gson builds a map of strings.
                    Type type = new TypeToken<HashMap<String, String>>() {
                    }.getType();
                    // Each top-level reply field becomes one map entry. A nested object or array
                    // cannot be read as a String, so Gson throws and the caller gets
                    // onFailure(null, null).
                    HashMap<String, String> result =
                            gson.fromJson(jsonObject.toString(), type);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(null,null);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                // The server's error code and message are discarded. As in onSuccess, callback is
                // used without a null check and must be non-null.
                callback.onFailure(null,null);
            }
        }));
    }


    @Override
    public void getAbout(final Callbacks.Callback<String> callback) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("do", "other");
        map.put("m", "about");
        // Uses the raw-string overload instead of a ResultCallback, so this method parses the
        // reply itself and reads "result".
        HttpUtils.postAsync("https://app-api.example/api/app.php", HttpUtils.addCommonParams(map), new JsonResultCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    callback.onSuccess(jsonObject.getString("result"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

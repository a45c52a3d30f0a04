/*
 * Turns one parsed server reply into a single call on the ResultCallback given at construction.
 */
package com.evvifen.enterprise.utils.http;

import org.json.JSONObject;

/**
 * Reads the server envelope {"success": "0" | error code, "msg": text, "result": payload}.
 * "0" hands the result object (the envelope itself when there is none) to onSuccess; any other
 * code goes to onFailure(msg, code) ("-3": not signed in).
 */
public class JsonResultHandler {
    private ResultCallback callback;

    public JsonResultHandler(ResultCallback callback) {
        this.callback = callback;
    }

    public void handleResult(JSONObject json) {
        // No callback means the reply is dropped.
        if (callback == null) return;
        // optString returns an empty string for a missing field, so a reply without success goes
        // to onFailure with code "".
        String code = json.optString("success");
        String msg = json.optString("msg");
        if ("0".equals(code)) {
            // optJSONObject is null when result is absent or not an object, for example an array,
            // and then the whole envelope is passed on.
            JSONObject result = json.optJSONObject("result");
            callback.onSuccess(result == null ? json : result, msg);
        } else {
            callback.onFailure(msg, code);
        }
    }

    public interface ResultCallback {
        void onSuccess(JSONObject data, String msg);

        void onFailure(String msg, String code);
    }
}

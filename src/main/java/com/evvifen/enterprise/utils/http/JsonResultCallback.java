/*
 * Adapts ResponseCallback to a JsonResultHandler.ResultCallback. A successful body is parsed as a
 * JSONObject and passed to JsonResultHandler, while parse failures and HTTP errors go to the
 * listener's onFailure. With the no-argument constructor the listener stays null, so errors are
 * dropped.
 */
package com.evvifen.enterprise.utils.http;

import org.json.JSONObject;

public class JsonResultCallback extends ResponseCallback {
    private JsonResultHandler.ResultCallback listener;
    private boolean parseJson;

    public JsonResultCallback() {
    }

    public void setParseJson(boolean parseJson) {
        this.parseJson = parseJson;
    }

    @Override
    public void onSuccess(String body) {
        try {
            // If the body is not valid JSON, or handling throws, the raw body goes to deliverRaw.
            new JsonResultHandler(listener).handleResult(new JSONObject(body));
        } catch (Exception e) {
            deliverRaw(body);
        }
    }

    @Override
    public void onError(int code,String message) {
        if (listener != null) {
            // The error message reaches the listener only after setParseJson(true); otherwise both
            // arguments are null.
            if (parseJson) {
                listener.onFailure(message, null);
            } else {
                listener.onFailure(null, null);
            }
        }
    }

    public JsonResultCallback(JsonResultHandler.ResultCallback listener) {
        this.listener = listener;
    }

    private void deliverRaw(String body) {
        try {
            if (listener != null) {
                if (body == null) {
                    // A null body is sent as "", so the listener never receives null from this
                    // path.
                    body = "";
                }
                listener.onFailure(body, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

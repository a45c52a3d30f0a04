/*
 * Asks the server to send an SMS verification code to a mobile number and turns the JSON reply
 * into success or failure on a caller-supplied callback. The request goes out asynchronously, so
 * the callback fires later on whatever thread HttpUtils uses.
 */
package com.evvifen.enterprise.personal.account;

import android.support.annotation.NonNull;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;

import java.util.TreeMap;

import org.json.JSONObject;

public class SmsCodeRequest {

    public void sendCode(@NonNull String phone, final Callbacks.Callback<String> callback) {
        // A TreeMap keeps the keys sorted, including any added by addCommonParams.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "user");
        params.put("m", "sendCode");
        params.put("mobile", phone);
        HttpUtils.addCommonParams(params);

        HttpUtils.getAsync("https://api.example/api/app.php", params,
                new JsonResultCallback(
                        new JsonResultHandler.ResultCallback() {
                            @Override
                            public void onSuccess(JSONObject json, String raw) {
                                // A `success` of 0 means the code was sent. optInt also gives 0
                                // when the field is missing, so a reply without it counts as
                                // success.
                                int success = json.optInt("success");
                                if (success != 0) {
                                    String msg = json.optString("msg");
                                    if (callback != null) {
                                        // The nonzero `success` value becomes the failure code,
                                        // e.g. 3 is passed as "3".
                                        callback.onFailure(msg, String.valueOf(success));
                                    }
                                } else {
                                    if (callback != null) {
                                        // Nothing comes back on success; the code itself reaches
                                        // the user by SMS.
                                        callback.onSuccess(null);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String msg, String code) {
                                if (callback != null) {
                                    callback.onFailure(msg, code);
                                }
                            }
                        }));
    }
}

/*
 * Requests an app key from the server and turns it into the application-wide sign value.
 * requestAppKey builds a sorted parameter map from the method name, a timestamp and the common
 * user parameters, then sends it asynchronously. The JSON handler stores the client address when
 * one is present, then decrypts appKey using part of the same timestamp and saves the result as
 * the sign. The outcome reaches the caller only through the Callback given to the constructor.
 */
package com.evvifen.enterprise.loading;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.crypto.cipher.impl.CompositeCipher;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;

import java.util.TreeMap;

import org.json.JSONObject;

public class AppKeyLoader {


    /**
     * Receives the outcome: onKeySuccess gets the raw appKey string and the six timestamp
     * characters used as the decryption key, parsed as an int.
     */
    public interface Callback {
        void onKeySuccess(String key, int timestamp);

        void onFailure();
    }

    /**
     * May be null; each invocation below checks it first, so a loader without a callback still
     * stores the address and sign.
     */
    private Callback callback;

    public AppKeyLoader(Callback callback) {
        this.callback = callback;
    }

    public void requestAppKey() throws Exception {
        String timestamp = HttpUtils.currentTimestamp();

        // A TreeMap keeps the parameters sorted by key. The same timestamp string is passed to
        // addCommonParamsWithUser and is reused later to decrypt the key.
        TreeMap<String, String> appkeyParam = new TreeMap<>();
        appkeyParam.put("do", "index");
        appkeyParam.put("m", "getKey");
        appkeyParam.put("time", timestamp);
        appkeyParam = HttpUtils.addCommonParamsWithUser(appkeyParam, timestamp);
        JsonResultCallback appKeyCallback = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject object, String message) {
                try {
                    // The client address is optional and handled in its own try block, so a bad ip
                    // value does not stop key processing.
                    if (object.has("ip")) {
                        String clientAddr = object.getString("ip");
                        CtoApplication.getInstance().setClientAddress(clientAddr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String key = object.getString("appKey");
                    CompositeCipher cicher = new CompositeCipher();
                    int offset = 1;
                    // The decryption key is the timestamp's characters from index 2 to 7; for
                    // "1234567890" it is "345678". A timestamp shorter than 8 characters makes
                    // substring throw, which lands in the catch and reports failure.
                    String sign = cicher.decrypt(key, String.valueOf(timestamp).substring(
                            2, 8), offset);
                    CtoApplication.getInstance().setSign(sign);

                    if (callback != null) {
                        // The same six characters are parsed as an int, for example "345678"
                        // becomes 345678.
                        callback.onKeySuccess(key, Integer.parseInt(String.valueOf(timestamp).substring(
                                2, 8)));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != callback) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });

        try {
            // An exception thrown while sending becomes onFailure, but one thrown earlier while
            // building the parameters propagates to the caller.
            HttpUtils.getAsync("https://app-api.example/api/app.php",
                    appkeyParam, appKeyCallback);
        } catch (Exception e) {
            if (null != callback) {
                callback.onFailure();
            }
        }
    }
}

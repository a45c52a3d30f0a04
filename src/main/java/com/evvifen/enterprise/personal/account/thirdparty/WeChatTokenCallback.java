/*
 * Reads WeChat's token-exchange reply through OkHttp and passes the access token and open id to
 * the subclass's onTokenReceived, in that order. A network failure is only logged, and a reply
 * lacking either field is only printed, so in both cases the subclass is never called and hears
 * nothing.
 */
package com.evvifen.enterprise.personal.account.thirdparty;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.util.Log;

import com.evvifen.enterprise.personal.AccountService.ThirdPartyPlatform;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WeChatTokenCallback implements Callback {


    @Override
    public void onFailure(Call call, IOException e) {
        Log.i("getAccessToken", "onFailure: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Reads the whole body into a string, which can be done only once per response.
        String responseString = response.body().string();
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // getString throws when the field is missing, e.g. in an error reply without a token,
            // which ends in the catch below.
            String access_token = jsonObject.getString("access_token");
            String openid = jsonObject.getString("openid");
            onTokenReceived(ThirdPartyPlatform.WeChat, access_token, openid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters are the token first and the open id second.
     */
    protected abstract void onTokenReceived(ThirdPartyPlatform platform, String... params);
}

/*
 * Declares the account operations: login, registration, password change and recovery, mobile
 * binding, avatar upload, sign-in, user index and third-party login. Most methods return nothing
 * and report through a Callbacks.Callback. fetchThirdPartyUser and thirdPartyRegister instead
 * return a JSONObject and throw on IO or JSON errors, so the caller waits until the server
 * answers. saveUserInfo is the shared step that turns a login reply into a stored UserInfoBean.
 */
package com.evvifen.enterprise.personal;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evvifen.enterprise.foundation.Callbacks;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface AccountService {
    
    /**
     * Platforms accepted for third-party login; code is the number sent as the "platform" field at
     * registration.
     */
    enum ThirdPartyPlatform {
        QQ(0), WeChat(4), WeiBo(1);
        public final int code;

        ThirdPartyPlatform(int platform) {
            code = platform;

        }

    }

    /**
     * Values for registerType and findType: only an exact TYPE_EMAIL selects the email fields, and
     * any other value takes the mobile path.
     */
    String TYPE_EMAIL = "email";
    String TYPE_MOBILE = "mobile";

    String MOBILE_LOGIN_KEY = "YOUR_MOBILE_LOGIN_KEY";

    /**
     * Persists a login reply and returns the bean built from it.
     */
    UserInfoBean saveUserInfo(JSONObject infoBean);

    void login(@NonNull String userName, @NonNull String password, String savedPassword,@NonNull String time,boolean localLogin,
               Callbacks.Callback<UserInfoBean> callback);

    void register(@Nullable String email, @Nullable String mobile, @NonNull String userName,
                  @NonNull String password, @NonNull String userId, @NonNull String registerType,
                  Callbacks.Callback<Object> callback);

    void updatePassword(@NonNull String userName, @NonNull String oldPassword,
                        @NonNull String newPassword, @NonNull String newRePassword,
                        Callbacks.Callback<Object> callback);

    void bindMobile(@Nullable String oldMobile, @NonNull String newMobile, @NonNull String userId,
                    @NonNull String code, Callbacks.Callback<String> callback);

    void uploadAvatar(@NonNull String userId, @NonNull String fileName, @NonNull Uri uri,
                      Callbacks.Callback<Object> callback);

    void findPassword(@NonNull String findType, @Nullable String email, @Nullable String mobile,
                      @NonNull String code, Callbacks.Callback<String> callback);

    void resetPassword(@NonNull String newPassword, @NonNull String newRePassword,
                       @NonNull String code, Callbacks.Callback<Object> callback);

    void signIn(String userId, String openUdid, String deviceType, Callbacks.Callback<org.json.JSONObject> callback);

    void loadUserIndex( String userId, String deviceId,boolean localLogin, Callbacks.Callback<org.json.JSONObject> callback);

    void submitThirdPartyRegister(TreeMap<String, String> postMap, final Callbacks.Callback<UserInfoBean> callback);

    /**
     * params[0] is the access token and params[1] the platform's user id.
     */
    org.json.JSONObject fetchThirdPartyUser(ThirdPartyPlatform platform,
                                                    String... params) throws IOException;
    org.json.JSONObject thirdPartyRegister(ThirdPartyPlatform platform, String nickName,
                                                   String userImg, String token, String openid)
                                                    throws IOException, JSONException;
}

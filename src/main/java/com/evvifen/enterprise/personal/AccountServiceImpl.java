/*
 * Implements AccountService by building a TreeMap of form fields for each account action and
 * posting it to one app endpoint through HttpUtils; "do" and "m" name the server action. Most
 * methods are asynchronous: a JsonResultCallback wraps a JsonResultHandler.ResultCallback, whose
 * onSuccess and onFailure are forwarded to the caller's callback, often with null in place of the
 * server data. Login and submitted third-party registration route the reply through
 * deliverUserInfo and saveUserInfo, which write the user into encrypted prefs and CtoApplication
 * state. uploadAvatar, fetchThirdPartyUser and thirdPartyRegister use synchronous calls and block
 * the calling thread.
 */
package com.evvifen.enterprise.personal;

import okhttp3.Response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.encoding.Base64Codec;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every call builds its own map, so instances carry no state between requests.
 */
public class AccountServiceImpl implements AccountService {

    /**
     * Sends the username and password as given, without URL encoding, and sends the same time
     * value under both "t" and "time". signParams then adds the shared parameters.
     */
    @Override
    public void login(@NonNull String userName, @NonNull String password, final String savedPassword, @NonNull String time,boolean localLogin,
                      final Callbacks.Callback<UserInfoBean> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "user");
        map.put("m", "login");
        map.put("username", userName);
        map.put("password", password);
        map.put("t", time);
        map.put("time", time);
        signParams(map);
        // localLogin only changes how long the request may take: true allows 3000 ms, false allows
        // 60000 ms.
        long timeout = localLogin ? 3000L : 60000L;
        HttpUtils.postWithTimeout(timeout,"https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                // The pref writes have their own try, so a failure storing the password or the
                // "user_head_signature" timestamp is only logged and does not stop the user from
                // being delivered.
                try {
                    // A null or empty savedPassword leaves the stored "settingsPassword" as it was
                    // rather than clearing it.
                    if (savedPassword != null && !"".equals(savedPassword))
                        CtoApplication.getInstance().getEncryptSystemPrefs().putString("settingsPassword", savedPassword);
                    CtoApplication.getInstance().getEncryptSystemPrefs()
                            .putString("user_head_signature", String.valueOf(System.currentTimeMillis()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If mapping or saving the user throws, the caller gets onFailure with both
                // arguments null, so it must cope without an error code or message.
                try {
                    deliverUserInfo(jsonObject, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.onFailure(null, null);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null)
                    callback.onFailure(errorCode, errorMsg);
            }
        }));
    }

    /**
     * Saves and hands over the user only when a callback exists. With a null callback,
     * saveUserInfo never runs and nothing is persisted or marked logged in.
     */
    private void deliverUserInfo(JSONObject jsonObject, final Callbacks.Callback<UserInfoBean> callback) {
        if (callback != null) {
            UserInfoBean userInfo = saveUserInfo(jsonObject);
            callback.onSuccess(userInfo);
        }
    }

    /**
     * Persists the reply in three layers: the raw JSON under "info", selected fields read from the
     * nested "userInfo" and "busInfo" objects, and the Gson-mapped UserInfoBean, which is set on
     * CtoApplication and feeds the id and login prefs. The returned bean is the same instance
     * stored in the application.
     */
    @Override
    public UserInfoBean saveUserInfo(JSONObject jsonObject) {
        String create_time = "";
        String bus_img = "";
        String is_open_reg = "";
        String real_name="";

        // 保存json格式的用户信息
        CtoApplication.getInstance().getEncryptSystemPrefs().putString("info", jsonObject.toString());
        // Gson maps the top-level reply fields onto UserInfoBean before the nested reads, so a
        // bean exists even when those reads fail.
        UserInfoBean info = new Gson().fromJson(jsonObject.toString(), UserInfoBean.class);

        // All four reads run before any write. If any of "create_time", "img_url", "is_open_reg"
        // or "real_name" is missing, JSONObject throws and none of the six pref writes below
        // happen, while the code after the catch still runs.
        try {
            create_time = jsonObject.getJSONObject("userInfo").getString("create_time");
            bus_img = jsonObject.getJSONObject("busInfo").getString("img_url");
            is_open_reg = jsonObject.getJSONObject("busInfo").getString("is_open_reg");
            real_name=jsonObject.getJSONObject("userInfo").getString("real_name");
            CtoApplication.getInstance().getEncryptChapterPrefs().putString( "real_name", real_name);
            CtoApplication.getInstance().getEncryptSystemPrefs().putString("createTime", create_time);
            CtoApplication.getInstance().getEncryptSystemPrefs().putString("bus_img", bus_img);
            // Both username keys receive the same getUserName() value.
            CtoApplication.getInstance().getEncryptSystemPrefs().putString("settingsUsername", info.getUserName());
            CtoApplication.getInstance().getEncryptSystemPrefs().putString("settingsUnEncodeUsername", info.getUserName());
            CtoApplication.getInstance().getEncryptChapterPrefs().putString("is_open_reg", is_open_reg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These steps run whether or not the nested reads succeeded, so a reply without "busInfo"
        // still sets the user id and marks the user logged in.
        CtoApplication.getInstance().setUserInfo(info);
        CtoApplication.getInstance().getConfigPrefs().putStringValue("uid", info.getUserId());
        CtoApplication.getInstance().setClientId(info.getUserId());
        CtoApplication.getInstance().getNormalPrefs().setUserId(info.getUserId());
        CtoApplication.getInstance().getNormalPrefs().setLoggedIn(true);
        return info;
    }

    /**
     * Registers by email or mobile, as chosen by registerType, and sends userId under the "code"
     * key. The caller only learns pass or fail: success passes null, and failure keeps the error
     * code but drops the message.
     */
    @Override
    public void register(@Nullable String email, @Nullable String mobile, @NonNull String userName, @NonNull String password,
                         @NonNull String userId, @NonNull String registerType, final Callbacks.Callback<Object> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "api");
        map.put("m", "register");
        addCommonParams(map);
        map.put("username", userName);
        try {
            // URL-encodes the password; for example "a b&c" becomes "a+b%26c". Every Java platform
            // supports UTF-8, so the raw-password fallback is not expected to run.
            map.put("password", URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            map.put("password", password);
            e.printStackTrace();
        }
        map.put("code", userId);
        map.put("registerType", registerType);
        // Only an exact TYPE_EMAIL match sends the email. TYPE_MOBILE and any other value send the
        // mobile number, and the unused field goes out as an empty string.
        if (TYPE_EMAIL.equals(registerType)) {
            map.put("email", email);
            map.put("mobile", "");
        } else {
            map.put("email", "");
            map.put("mobile", mobile);
        }
        // Runs after addCommonParams, so HttpUtils sees the ver and time fields as well.
        signParams(map);
        HttpUtils.postAsync( "https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                if (callback != null)
                    callback.onSuccess(null);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null)
                    callback.onFailure(errorCode, null);
            }
        }));
    }

    /**
     * Delegates to HttpUtils.addCommonParams with the caller's map. Callers run it after all their
     * own fields are in, so it sees the final map.
     */
    private void signParams(TreeMap<String, String> map) {
        HttpUtils.addCommonParams(map);
    }

    /**
     * URL-encodes all three passwords as register does. The new password is sent twice, as
     * "newpwd" and "newrepwd", and this method does not compare them.
     */
    @Override
    public void updatePassword(@NonNull String userName, @NonNull String oldPassword,
                               @NonNull String newPassword, @NonNull String newRePassword,
                               final Callbacks.Callback<Object> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "api");
        map.put("m", "updatePass");
        map.put("username", userName);
        try {
            map.put("oldpwd", URLEncoder.encode(oldPassword, "UTF-8"));
        } catch (Exception e) {
            map.put("oldpwd", oldPassword);
            e.printStackTrace();
        }
        try {
            map.put("newpwd", URLEncoder.encode(newPassword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            map.put("newpwd", newPassword);
            e.printStackTrace();
        }
        try {
            map.put("newrepwd", URLEncoder.encode(newRePassword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            map.put("newrepwd", newRePassword);
            e.printStackTrace();
        }
        // The local ver and time go in first, then signParams, in the same order as register.
        addCommonParams(map);
        signParams(map);
        HttpUtils.postAsync( "https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                if (callback != null)
                    callback.onSuccess(null);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null)
                    callback.onFailure(errorCode, errorMsg);
            }
        }));
    }

    /**
     * Adds the fixed client version and a fresh HttpUtils timestamp. TreeMap.put replaces existing
     * keys, so any "time" set earlier is overwritten.
     */
    private void addCommonParams(TreeMap<String, String> map) {
        map.put("ver", "1.2.0");
        map.put("time", HttpUtils.currentTimestamp());
    }

    /**
     * Sends a null oldMobile as an empty string and sends a fixed "devices" value. On success the
     * caller receives null instead of the reply.
     */
    @Override
    public void bindMobile(@Nullable String oldMobile, @NonNull String newMobile, @NonNull String userId,
                           @NonNull String code, final Callbacks.Callback<String> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "api");
        map.put("m", "bindMobile");
        map.put("oldMobile", oldMobile == null ? "" : oldMobile);
        map.put("newMobile", newMobile);
        map.put("userId", userId);
        map.put("code", code);
        map.put("devices", "iphone");
        addCommonParams(map);
        signParams(map);
        HttpUtils.postAsync( "https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                if (callback != null)
                    callback.onSuccess(null);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null)
                    callback.onFailure(errorCode, errorMsg);
            }
        }));
    }

    /**
     * Decodes the image at uri, re-encodes it as JPEG at quality 75, Base64-encodes the bytes into
     * "fileStream" and posts synchronously. On success the caller gets the "avatarUrl" string from
     * the reply.
     */
    @Override
    public void uploadAvatar(@NonNull String userId, @NonNull String fileName, @NonNull Uri uri,final Callbacks.Callback<Object> callback) {
        Bitmap bmp = null;
        String encodedImgStream = "";
        byte[] bytes = new byte[0];
        try {
            //the file is a fileprovider uri
            if ("com.evvifen.enterprise.capture.fileprovider".equals(uri.getAuthority())) {
                ParcelFileDescriptor parcelFileDescriptor =
                        CtoApplication.getInstance().getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            } else {
                //the file is a normal uri
                bmp = BitmapFactory.decodeFile(uri.getPath());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // If decoding failed, bmp is null and compress throws. The catch then reports "Read
            // File Exception!" and returns before any request is built.
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            bytes = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the later failure paths, this call has no null check, so callback must be
            // non-null.
            callback.onFailure("Read File Exception!", null);
            return;
        } finally {
            // The bitmap is recycled after compression whether or not compression succeeded. bytes
            // already holds the JPEG copy, so the upload does not need the bitmap.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        encodedImgStream = Base64Codec.encode(bytes);
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "api");
        map.put("m", "upAvatar");
        map.put("userId", userId);
        map.put("fileName", fileName);
        map.put("fileStream", encodedImgStream);
        map.put("devices", "iphone");
        addCommonParams(map);
        signParams(map);
        try {
            Response response = HttpUtils.postSync( "https://app-api.example/api/app.php", map);
            // The body is parsed and handed to a JsonResultHandler only when
            // response.isSuccessful() is true. Otherwise, and on IO or JSON errors, the caller
            // gets the generic retry-later message.
            if (response.isSuccessful()) {
                JsonResultHandler handler = new JsonResultHandler(new JsonResultHandler.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String successMsg) {
                        try {
                            // A reply without "avatarUrl" is reported as the generic retry-later
                            // failure.
                            String result = jsonObject.getString("avatarUrl");
                            if (callback != null)
                                callback.onSuccess(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null)
                                callback.onFailure(CtoApplication.getInstance().getString(R.string.faile_try_again_later), null);
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        if (callback != null)
                            callback.onFailure(errorCode, errorMsg);
                    }
                });
                // A body that is not JSON throws JSONException, which the outer catch reports as
                // the generic failure.
                JSONObject jsonObject = new JSONObject(response.body().string());
                handler.handleResult(jsonObject);
            } else {
                if (callback != null)
                    callback.onFailure(CtoApplication.getInstance().getString(R.string.faile_try_again_later), null);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onFailure(CtoApplication.getInstance().getString(R.string.faile_try_again_later), null);
        }
    }

    /**
     * Starts password recovery by email or mobile. The mobile branch also sends code, while the
     * email branch sends both mobile and code as empty strings. On success the reply's "code"
     * value is passed to the caller.
     */
    @Override
    public void findPassword(@NonNull String findType, @Nullable String email, @Nullable String mobile,
                             @NonNull String code, final Callbacks.Callback<String> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "user");
        map.put("m", "findPass");
        map.put("type", findType);
        if (TYPE_EMAIL.equals(findType)) {
            map.put("email", email);
            map.put("mobile", "");
            map.put("code", "");
        } else {
            map.put("email", "");
            map.put("mobile", mobile);
            map.put("code", code);
        }
        signParams(map);
        HttpUtils.postAsync( "https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                try {
                    String userId = null;
                    try {
                        // A reply without "code" is not a failure: the caller gets
                        // onSuccess(null).
                        userId = jsonObject.getString("code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null)
                        callback.onSuccess(userId);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.onFailure(CtoApplication.getInstance().getString(R.string.faile_try_again_later), null);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                // Only the error code is forwarded; the server message is dropped.
                if (callback != null)
                    callback.onFailure(errorCode, null);
            }
        }));
    }

    /**
     * URL-encodes both new passwords as register does and sends code unchanged. This request gets
     * only HttpUtils.addCommonParams, without the local ver and time fields.
     */
    @Override
    public void resetPassword(@NonNull String newPassword, @NonNull String newRePassword,
                              @NonNull String code, final Callbacks.Callback<Object> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "user");
        map.put("m", "resetPassword");
        try {
            map.put("newpwd", URLEncoder.encode(newPassword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            map.put("newpwd", newPassword);
            e.printStackTrace();
        }
        try {
            map.put("newrepwd", URLEncoder.encode(newRePassword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            map.put("newrepwd", newRePassword);
            e.printStackTrace();
        }
        map.put("code", code);
        HttpUtils.addCommonParams(map);
        HttpUtils.postAsync( "https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String successMsg) {
                if (callback != null)
                    callback.onSuccess(null);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null)
                    callback.onFailure(errorCode, null);
            }
        }));
    }

    /**
     * Posts the user and device ids and passes the whole reply JSON to the caller unchanged. The
     * map returned by HttpUtils.addCommonParams is what gets posted.
     */
    @Override
    public void signIn(String userId, String deviceId, String devices, final Callbacks.Callback<JSONObject> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "user");
        map.put("m", "sign");
        map.put("userId", userId);
        map.put("deviceId", deviceId);
        map.put("devices", devices);

        HttpUtils.postAsync( "https://app-api.example/api/app.php", HttpUtils.addCommonParams(map),
                new JsonResultCallback(new JsonResultHandler.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String successMsg) {
                        if (callback != null) {
                            callback.onSuccess(jsonObject);
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onFailure(errorCode, errorMsg);
                        }
                    }
                })
        );
    }

    /**
     * Fetches the index data for a user and device and hands back the raw reply. Both callback
     * paths call it without a null check, so callback must be non-null.
     */
    @Override
    public void loadUserIndex(String userId, String deviceId, boolean localLogin,final Callbacks.Callback<JSONObject> callback) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "user");
        map.put("m", "index");
        map.put("userId", userId);
        map.put("deviceId", deviceId);
        HttpUtils.postAsync( "https://app-api.example/api/app.php", HttpUtils.addCommonParams(map),
                new JsonResultCallback(new JsonResultHandler.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String successMsg) {
                        callback.onSuccess(jsonObject);
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        callback.onFailure(errorCode, errorMsg);
                    }
                })
        );
    }

    /**
     * Looks up the third-party profile and then registers it with the app server, all
     * synchronously. params[1] is sent as the WeChat openid, or as the Weibo uid for every other
     * platform, QQ included. Fewer than two params throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public JSONObject fetchThirdPartyUser(ThirdPartyPlatform platform, String... params) throws IOException {
        JSONObject userJson = null;
        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", params[0]);
        Response response;
        String nickName;
        String userImg;
        String openid;
        JSONObject responseJson;
        if (platform == ThirdPartyPlatform.WeChat) {
            // 微信获取信息接口参数为 openid
            map.put("openid", params[1]);
            response = HttpUtils.getSync("https://api.weixin.qq.com/sns/userinfo", map);
        } else {
            map.put("uid", params[1]);
            response = HttpUtils.getSync("https://api.weibo.com/2/users/show.json", map);
        }
        try {
            responseJson = new JSONObject(response.body().string());
            // 微信和微博的返回字段不一样
            if (platform == ThirdPartyPlatform.WeChat) {
                nickName = responseJson.getString("nickname");
                userImg = responseJson.getString("headimgurl");
                // For WeChat, the id passed on as openid is the reply's "unionid", not the openid
                // used in the request.
                openid = responseJson.getString("unionid");
            } else {
                nickName = responseJson.getString("screen_name");
                userImg = responseJson.getString("avatar_large");
                openid = responseJson.getString("idstr");
            }
            // The access token from params[0] is forwarded as the registration token.
            userJson = thirdPartyRegister(platform, nickName, userImg, params[0], openid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userJson;
    }

    /**
     * Returns null when response.isSuccessful() is false. The "local" fields echo the inputs and
     * are added only when "success" equals "1".
     */
    @Override
    public JSONObject thirdPartyRegister(ThirdPartyPlatform platform, String nickName, String userImg,
                                             String token, String openid) throws IOException, JSONException {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("do", "api");
        map.put("m", "third-register");
        map.put("nickName", nickName);
        map.put("userImg", userImg);
        map.put("token", token);
        // The enum code is sent as a decimal string; for example, WeChat becomes "4".
        map.put("platform", String.valueOf(platform.code));
        map.put("openid", openid);
        HttpUtils.addCommonParams(map);
        JSONObject responseJson = null;
        Response response = HttpUtils.postSync( "https://app-api.example/api/app.php", map);
        if (response.isSuccessful()) {
            responseJson = new JSONObject(response.body().string());
            // A reply without "success" throws JSONException to the caller instead of returning
            // the object.
            if ("1".equals(responseJson.getString("success"))) {
                responseJson.put("localNickName", nickName);
                responseJson.put("localUserImg", userImg);
                responseJson.put("localToken", token);
                responseJson.put("localPlatform", platform.code);
                responseJson.put("localOpenid", openid);
            }
        }
        return responseJson;
    }

    /**
     * Sets the action fields on the caller's map, changing it in place and overwriting any "do" or
     * "m" it held, then posts it. A successful reply is saved through deliverUserInfo as in login,
     * but this method does not catch an exception thrown while saving.
     */
    @Override
    public void submitThirdPartyRegister(TreeMap<String, String> map, final Callbacks.Callback<UserInfoBean> callback) {
        map.put("do", "api");
        map.put("m", "third-register");
        HttpUtils.addCommonParams(map);
        HttpUtils.postAsync( "https://app-api.example/api/app.php", map, new JsonResultCallback(new JsonResultHandler.ResultCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject, String successMsg) {
                    deliverUserInfo(jsonObject, callback);
                }

                @Override
                public void onFailure(String errorCode, String errorMsg) {
                    if (callback != null)
                        callback.onFailure(errorCode, errorMsg);
                }
        }));
    }
}

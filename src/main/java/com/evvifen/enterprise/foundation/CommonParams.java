/*
 * Builds sorted request parameter maps for tracking calls. Each public method fills a fresh
 * TreeMap with default fields and sets its own fields. It then copies the caller's data on top
 * through merge, so caller entries win on any key. General calls use fillCommon; withVideo uses
 * fillVideoCommon, which has its own field set and takes its cookie id from the device identifier.
 */
package com.evvifen.enterprise.foundation;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.utils.Constant;

import java.util.TreeMap;

public class CommonParams {

    private static final String PLATFORM = "android";

    @Deprecated
    public TreeMap<String, String> commonParams(TreeMap<String, String> data) {
        TreeMap<String, String> params = new TreeMap<>();
        // Every builder passes "0" as the default for fields it has no value for.
        fillCommon(params, String.valueOf(0));
        return merge(params, data);
    }

    public TreeMap<String, String> withRefer(TreeMap<String, String> data, String... titleAndRefer) {
        TreeMap<String, String> params = new TreeMap<>();
        fillCommon(params, String.valueOf(0));
        // With two or more values, the first is the title, the second is the refer, and any
        // further values are ignored. With one value, it is stored as refer only when non-empty,
        // which leaves the default "0" otherwise.
        if (titleAndRefer.length > 1) {
            params.put("title", titleAndRefer[0]);
            params.put("refer", titleAndRefer[1]);
        } else if (!TextUtils.isEmpty(titleAndRefer[0])) {
            params.put("refer", titleAndRefer[0]);
        }
        return merge(params, data);
    }

    public TreeMap<String, String> withCourse(String courseId, String lecId, TreeMap<String, String> data) {
        TreeMap<String, String> params = new TreeMap<>();
        fillCommon(params, String.valueOf(0));
        // These overwrite the "0" defaults that fillCommon set.
        params.put("lecId", lecId);
        params.put("courseId", courseId);
        return merge(params, data);
    }

    public TreeMap<String, String> withVideo(String vid, String ifree, String duration, String cardId, TreeMap<String, String> data) {
        TreeMap<String, String> params = new TreeMap<>();
        fillVideoCommon(params, String.valueOf(0));
        params.put("vid", vid);
        params.put("ifree", ifree);
        params.put("duration", duration);
        // The cardId argument is stored under the userId key, replacing the login-based value that
        // fillVideoCommon set.
        params.put("userId", cardId);
        return merge(params, data);
    }

    private TreeMap<String, String> merge(TreeMap<String, String> common, TreeMap<String, String> data) {
        // putAll runs after the defaults, so a key present in data replaces the default; for
        // example, data {refer: home} turns refer "0" into "home".
        common.putAll(data);
        return common;
    }

    private void fillCommon(TreeMap<String, String> data, String defaultv) {
        data.put("kind", String.valueOf(1));
        data.put("sessionid", CtoApplication.getInstance().generateUuid(CtoApplication.getInstance().getSysVer()));
        data.put("cookieId", TextUtils.isEmpty(CtoApplication.getInstance().getSysVer())
                ? defaultv : CtoApplication.getInstance().getSysVer());
        data.put("userId", Constant.isLogin() ? Constant.getUserId() : defaultv);
        data.put("courseId", defaultv);
        data.put("refer", defaultv);
        data.put("cur", defaultv);
        data.put("title", defaultv);
        data.put("ip", defaultv);
        data.put("rmId", defaultv);
        data.put("packId", defaultv);
        data.put("cardId", defaultv);
        data.put("lecId", defaultv);
        data.put("vid", defaultv);
        data.put("levelId", defaultv);
        data.put("ifnew", defaultv);
        data.put("adId", defaultv);
        data.put("Useragent", CtoApplication.getInstance().getUmengChannel());
        // Timestamp is in milliseconds and is taken anew on each call.
        data.put("Timestamp", String.valueOf(System.currentTimeMillis()));
        data.put("cookieidOther", defaultv);
        data.put("dev", PLATFORM);
    }

    private void fillVideoCommon(TreeMap<String, String> data, String defaultv) {
        // Video events carry kind "3" where fillCommon uses "1", and they leave out fields such as
        // sessionid, Timestamp and adId.
        data.put("kind", String.valueOf(3));
        data.put("cookieId", deviceId());
        data.put("userId", Constant.isLogin() ? Constant.getUserId() : defaultv);
        data.put("vid", defaultv);
        data.put("cardId", defaultv);
        data.put("packId", defaultv);
        data.put("ifree", defaultv);
        data.put("duration", defaultv);
        data.put("title", defaultv);
        data.put("Useragent", CtoApplication.getInstance().getUmengChannel());
        data.put("dev", PLATFORM);
        data.put("ip", defaultv);
        data.put("refer", defaultv);
        data.put("cur", defaultv);
    }

    /**
     * 设备标识，取不到时使用 ANDROID_ID.
     */
    private String deviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) CtoApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            // 取不到设备标识时，使用ANDROID_ID
            deviceId = Settings.Secure.getString(CtoApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
}

/*
 * Static checks the app runs before acting: whether a network is up and of which kind, whether the
 * device looks rooted or low on memory, and whether user input fits the expected formats. The
 * three network checks share activeNetwork, which reads the active connection once per call.
 */
package com.evvifen.enterprise.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;

import java.io.File;

/**
 * Network state, device checks and input format checks.
 */
public class SystemUtils {

    private static NetworkInfo activeNetwork(Context context) {
        // A missing connectivity service yields null, which every caller treats as not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connected network of another type, such as mobile, gives false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * true when an su binary is found in one of the usual places
     */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su"};
        for (String path : paths) {
            // Only existence is checked; the file is never run.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static boolean isLowMemory() {
        // Uses the application object, not a passed context, so callers need no context.
        ActivityManager manager = (ActivityManager) CtoApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.lowMemory;
    }

    public static boolean isValidString(String value) {
        // Whitespace-only text counts as invalid: "  " trims to length 0.
        return value != null && value.trim().length() > 0;
    }

    /**
     * true when every grant result is PERMISSION_GRANTED; an empty result (request cancelled) is false
     */
    public static boolean isAllGranted(int[] grantResults) {
        // A single denied result makes the whole answer false, so {GRANTED, DENIED} gives false.
        if (grantResults == null || grantResults.length == 0) return false;
        for (int value : grantResults) {
            if (value != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    /**
     * mainland mobile number: 11 digits starting with 1
     */
    public static boolean isPhoneNumber(String phone) {
        return !TextUtils.isEmpty(phone) && phone.matches("^1\\d{10}$");
    }

    /**
     * letters, digits and underscore only (the length is checked by the caller)
     */
    public static boolean isValidPassword(String password) {
        // In Java regex \w means ASCII letters, digits and underscore, so accented or Chinese
        // characters fail.
        return !TextUtils.isEmpty(password) && password.matches("^\\w+$");
    }

    /**
     * Chinese characters, letters, digits and underscore, 2 to 20 characters
     */
    public static boolean isValidUsername(String name) {
        return !TextUtils.isEmpty(name) && name.matches("^[\\u4e00-\\u9fa5\\w]{2,20}$");
    }
}

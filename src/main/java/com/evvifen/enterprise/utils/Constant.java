/*
 * Static helpers that read login state, the client id and device facts from the CtoApplication
 * singleton, so callers need no extra setup. The Activity form of isLogin also sends a signed-out
 * user to sign-in.
 */
package com.evvifen.enterprise.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;

import java.io.File;
import java.util.UUID;

/**
 * Login state, the user id and the device facts sent with every request.
 */
public class Constant {

    /**
     * where the avatar picture is kept (cleared with the cache)
     */
    public static final String IMAGE_HEAD_FILE_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "Android/data/com.evvifen.enterprise/head_image";

    public static String getUserId() {
        return CtoApplication.getInstance().getClientId();
    }

    public static boolean isLogin() {
        return CtoApplication.getInstance().getNormalPrefs().isLoggedIn();
    }

    /**
     * When not logged in, opens the sign-in screen (result to activity, request code 1).
     */
    public static boolean isLogin(Activity activity) {
        boolean login = isLogin();
        if (!login) {
            ActivityLauncher.startSignIn(activity, 1, true);
        }
        return login;
    }

    /**
     * Sets the device number (sysVer, kept once made) and the channel.
     */
    public static void initSystemInfo(Context context) {
        CtoApplication app = CtoApplication.getInstance();
        if (TextUtils.isEmpty(app.getSysVer())) {
            String deviceNumber = null;
            // getDeviceId can throw without the phone-state permission; the catch then leaves
            // deviceNumber null, and the next fallback is used.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceNumber = tm.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(deviceNumber)) {
                // ANDROID_ID is tried when telephony gave no id or failed.
                deviceNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (TextUtils.isEmpty(deviceNumber)) {
                // As a last resort, a random UUID is used with its dashes removed, giving 32 hex
                // characters. It is stored, so the number stays the same on later calls.
                deviceNumber = UUID.randomUUID().toString().replace("-", "");
            }
            app.setSysVer(deviceNumber);
        }
        String channel = app.getUmengChannel();
        // A null channel is stored as an empty string, and the channel is set again on every call.
        app.setChannel(channel == null ? "" : channel);
    }

    public interface LoginCallback {
        void onLoginResult(boolean loginSuccess);

        void onDismiss();
    }
}

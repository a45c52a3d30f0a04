/*
 * Starts screens by package-qualified class name. intentFor puts PKG in front of a relative name
 * that begins with a dot. Each start method adds the extras its screen reads, under literal keys
 * that must equal that screen's constants, because this class does not reference them. Methods
 * that expect a result take an Activity and use startActivityForResult.
 */
package com.evvifen.enterprise.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.sobot.chat.SobotApi;
import com.sobot.chat.api.model.Information;

/**
 * Starts the screens that several parts open. The screens are named by class name so that the
 * base classes which start them (BaseActivity, Constant) do not depend on the screens' code.
 */
public class ActivityLauncher {
    private static final String PKG = "com.evvifen.enterprise";

    private static Intent intentFor(Context context, String className) {
        // For example, ".download.DownloadActivity" becomes
        // "com.evvifen.enterprise.download.DownloadActivity". A mistyped name fails only at start
        // time, with ActivityNotFoundException.
        return new Intent().setClassName(context, PKG + className);
    }

    private static void start(Context context, Intent intent) {
        // A context that is not an activity has no task to join, and startActivity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Sign-in screen in login mode (SignInActivity.START_TAG_KEY = MODE_LOGIN); back closes it when
     * back is true. The result comes back under requestCode.
     */
    public static void startSignIn(Activity activity, int requestCode, boolean back) {
        Intent intent = intentFor(activity, ".personal.account.SignInActivity");
        intent.putExtra("sign_start_tag_key", 1);
        intent.putExtra("sign_back_tag_key", back);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startFindPwd(Activity activity, int requestCode) {
        activity.startActivityForResult(intentFor(activity, ".personal.account.find_pwd.FindPwdActivity"), requestCode);
    }

    /**
     * SetPwdActivity with SetPwdContract.SetPwdView START_TAG_KEY and SECURE_CODE_KEY
     */
    public static void startSetPwd(Activity activity, int requestCode, String secureCode, int startTag) {
        Intent intent = intentFor(activity, ".personal.account.set_pwd.SetPwdActivity");
        intent.putExtra("start_tag", startTag);
        // secureCode may be null, as it is when ProfileActivity starts a password change; the null
        // is stored as the extra.
        intent.putExtra("secure_code", secureCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * CoursePlayActivity with COURSE_ID_EXTRA
     */
    public static void startCoursePlay(Context context, String courseId) {
        Intent intent = intentFor(context, ".course.detail.CoursePlayActivity");
        intent.putExtra("course_id", courseId);
        start(context, intent);
    }

    /**
     * CoursePlayActivity with COURSE_ID_EXTRA, START_FROM_RECORD and RECORD_CHAPTER_KEY (a Chapter)
     */
    public static void startCoursePlayWithRecord(Context context, String courseId, boolean fromRecord, Parcelable chapter) {
        Intent intent = intentFor(context, ".course.detail.CoursePlayActivity");
        intent.putExtra("course_id", courseId);
        intent.putExtra("start_from_record", fromRecord);
        // chapter goes in as a Parcelable, so it has to be read back with getParcelableExtra.
        intent.putExtra("record_chapter_object_key", chapter);
        start(context, intent);
    }

    public static void startPackageDetail(Context context, String packageId, String source) {
        Intent intent = intentFor(context, ".course_package.PackageDetailActivity");
        intent.putExtra("package_id", packageId);
        intent.putExtra("pv_refer_key", source);
        start(context, intent);
    }

    /**
     * DownloadActivity with IS_FROM_COURSE_DETAIL_KEY and COURSE_ID_KEY
     */
    public static void startDownload(Activity activity, boolean fromDetail, String courseId) {
        Intent intent = intentFor(activity, ".download.DownloadActivity");
        intent.putExtra("is_from_course_detail", fromDetail);
        intent.putExtra("course_id_key", courseId);
        // Calls startActivity directly because an Activity context never needs the NEW_TASK flag.
        activity.startActivity(intent);
    }

    public static void startSobotChat(Context context, Information info) {
        // The chat screen is started by the Sobot SDK with info's settings; no result comes back
        // here.
        SobotApi.startSobotChat(context, info);
    }
}

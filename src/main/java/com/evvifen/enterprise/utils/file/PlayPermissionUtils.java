/*
 * Decides whether a downloaded chapter may still play by comparing its stored expiry with the
 * current time. It then either starts the player or marks the intent with the answer.
 */
package com.evvifen.enterprise.utils.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;

/**
 * 已下载视频的播放权限: a downloaded chapter may play until its time_out_date, the learning-code
 * expiry that courseVerify's endDate stores for the course (Unix seconds, or milliseconds when 13
 * digits). No stored expiry lets it play.
 */
public class PlayPermissionUtils {

    /** Starts the player intent when the chapter may play, otherwise tells the user it has expired. */
    public static void startPlayIfAllowed(Context context, Chapter chapter, Intent intent) {
        if (isPlayAllowed(context, chapter)) {
            context.startActivity(intent);
        }
    }

    /** Puts "enableStartPlay", read by the course page before it starts a downloaded chapter. */
    public static Intent putPlayEnabledExtra(Context context, Chapter chapter, Intent intent) {
        // The check runs now, so the expiry toast may show here even though nothing is started.
        return intent.putExtra("enableStartPlay", isPlayAllowed(context, chapter));
    }

    private static boolean isPlayAllowed(Context context, Chapter chapter) {
        String timeOut = chapter.getTime_out_date();
        // Empty or non-numeric values never block playback.
        if (TextUtils.isEmpty(timeOut) || !TextUtils.isDigitsOnly(timeOut)) {
            return true;
        }
        long expiry = Long.parseLong(timeOut);
        // Values below 100000000000 are read as seconds: 5000 becomes 5000000 ms, long past, so
        // playback is refused.
        if (expiry > 0 && expiry < 100000000000L) {
            expiry *= 1000;
        }
        // A stored 0 means no expiry.
        if (expiry == 0 || expiry > System.currentTimeMillis()) {
            return true;
        }
        Toast.makeText(context, R.string.judge_learn_code_invalid, Toast.LENGTH_SHORT).show();
        return false;
    }
}

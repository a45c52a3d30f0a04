/*
 * Static helpers for views. They convert dp and sp to pixels, read screen size and settings, guard
 * against double taps, convert full-width text, and show toasts, snackbars and main tab items. The
 * toast overloads all end in showToastText. isFastClick keeps one timestamp shared by every caller
 * in the process.
 */
package com.evvifen.enterprise.utils.dimen;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.support.annotation.DimenRes;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvifen.enterprise.R;

/**
 * Sizes, screen facts, toasts, snackbars and the main tab view.
 */
public class ViewUtils {
    /**
     * Time of the last isFastClick call, in ms; it starts at 0, so the first call always reports a
     * slow click.
     */
    private static long lastClickTime;

    public static int getDimen(Context context, @DimenRes int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: at density 1.5, 3 dp is 4.5 px and becomes
        // 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int sp2px(Context context, int sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; large and xlarge both pass.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * false when the system animator duration scale is 0 (animations off)
     */
    public static boolean isAnimationEnabled(Context context) {
        // A missing setting reads as 1, so animations count as on.
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /**
     * true when called again within 500 ms of the last call
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Shared across all views, so a tap on one button within 500 ms of a tap on another also
        // counts as fast.
        boolean fast = now - lastClickTime < 500;
        // Updated on every call, even fast ones, so a steady stream of taps 400 ms apart stays
        // fast.
        lastClickTime = now;
        return fast;
    }

    public static void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * full-width characters (U+FF01..U+FF5E, ideographic space) to their half-width forms
     */
    public static String toHalfWidth(String text) {
        if (text == null) return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                // Full-width forms sit 0xFEE0 above their ASCII twins: U+FF21, the full-width A,
                // becomes U+0041 'A'.
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }

    /**
     * Shows message, or the text of resId when message is null.
     */
    public static void showToast(Context context, int resId, String message) {
        // A non-null message wins; resId is read only when message is null.
        showToastText(context, message != null ? message : context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        showToastText(context, message);
    }

    public static void showMessage(Context context, int resId, String message) {
        // Same as the showToast overload with a resource fallback.
        showToast(context, resId, message);
    }

    public static void showToastText(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSnackbar(View view, int duration, String message, Snackbar.Callback callback) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        if (callback != null) {
            // The callback is optional; null just shows the snackbar.
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    public static Snackbar showSnackbarAction(View view, String title, String action, View.OnClickListener listener) {
        // LENGTH_INDEFINITE keeps it up until dismissed, which is why the snackbar is returned to
        // the caller.
        Snackbar snackbar = Snackbar.make(view, title, Snackbar.LENGTH_INDEFINITE).setAction(action, listener);
        snackbar.show();
        return snackbar;
    }

    /**
     * A tab of the main screen: icon over title, with a dot badge (tab_img_small_id) and a
     * text badge (tab_img_id), both hidden.
     */
    public static View createTabView(Context context, String title, int iconRes) {
        // Inflated with no parent, so the root's layout params from the XML are not applied; the
        // caller sizes the view when adding it.
        View view = LayoutInflater.from(context).inflate(R.layout.main_tab_item, null);
        ((ImageView) view.findViewById(R.id.main_tab_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.main_tab_title)).setText(title);
        return view;
    }
}

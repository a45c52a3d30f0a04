/*
 * Base activity that picks slide animations for opening and closing screens from two boolean
 * intent extras, "start_from_nav" and "start_from_nav_trans_img". The same extras are read in
 * three places: in onCreate from this activity's intent, in the startActivity overrides from the
 * outgoing intent, and in finish from this activity's intent again, so entry and exit animations
 * stay paired. Resume and pause are forwarded to the analytics agent. Helpers cover the loading
 * dialog, switching between loading, empty and content views, keyboard, toasts, snackbars and
 * logout. The empty init hooks and onNetworkChanged are for subclasses to override; this class
 * never calls them.
 */
package com.evvifen.enterprise.foundation.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.evvifen.enterprise.views.dialog.LoadingDialog;
import com.sobot.chat.SobotApi;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created lazily by the first showLoading or showLoadingMessage call and reused afterwards, so
     * a message passed to showLoadingMessage takes effect only when the dialog is first created.
     */
    protected LoadingDialog loadingDialog;

    protected int[] colorSchemes = {R.color.color_scheme_1_1, R.color.color_scheme_1_2,
            R.color.color_scheme_1_3, R.color.color_scheme_1_4};

    protected boolean dataLoaded = false;

    protected String currentTab = "0";

    /**
     * Hooks with empty default bodies, so a subclass overrides only the ones it needs.
     */
    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void initData() {
    }

    protected void initToolbar() {
    }

    protected void onNetworkChanged(boolean isNetworkAvailable) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestFeature throws if content has already been added; the catch logs any such failure
        // and still reaches super.onCreate.
        try {
            Intent intent = getIntent();
            boolean start_from_nav = intent.getBooleanExtra("start_from_nav", false);
            boolean start_from_nav_trans_img = intent.getBooleanExtra("start_from_nav_trans_img", false);
            // Window transition features are requested before super.onCreate and before any
            // content view is set, which requestFeature requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
                getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            }
            // Three cases. With both extras true on Lollipop or later, window transitions are
            // used: enter slides up from the bottom and exit slides out at the top. With the nav
            // flag only, or both flags below Lollipop, slide_in_from_bottom is used. Otherwise
            // slide_right_in is used. activity_stay is the exit animation in the two override
            // cases, so the screen underneath stays still.
            if (start_from_nav) {
                if (start_from_nav_trans_img) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Slide slideTransitionEnter = new Slide(Gravity.BOTTOM);
                        // Excluding the status and navigation bar backgrounds keeps those system
                        // bars from sliding along with the content.
                        slideTransitionEnter.excludeTarget(android.R.id.statusBarBackground, true);
                        slideTransitionEnter.excludeTarget(android.R.id.navigationBarBackground, true);
                        getWindow().setEnterTransition(slideTransitionEnter);
                        getWindow().setExitTransition(new Slide(Gravity.TOP)
                                .excludeTarget(android.R.id.navigationBarBackground, true)
                                .excludeTarget(android.R.id.statusBarBackground, true));
                    } else {
                        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_stay);
                    }
                } else {
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_stay);
                }
            } else {
                overridePendingTransition(R.anim.slide_right_in, R.anim.activity_stay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The overloads that take an options Bundle pass straight through without applyTransition, so
     * a caller supplying options gets no overridden animation from this class.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The override is applied right after the start call, which is when a pending transition
        // applies to that launch.
        applyTransition(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        applyTransition(intent);
    }

    /**
     * Reads the extras of the intent being launched, not this activity's own. Example:
     * start_from_nav true and trans_img false gives slide_in_from_bottom, with this screen sliding
     * out to the bottom. When both are true nothing is overridden here, so the started activity's
     * own onCreate decides the animation.
     */
    private void applyTransition(Intent intent) {
        boolean start_from_nav = intent.getBooleanExtra("start_from_nav", false);
        boolean start_from_nav_trans_img = intent.getBooleanExtra("start_from_nav_trans_img", false);
        if (!start_from_nav) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.activity_stay);
        } else if (!start_from_nav_trans_img) {
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    public void finish() {
        // overridePendingTransition is called after super.finish so it applies to this closing.
        // The closing animation mirrors the opening one in onCreate.
        super.finish();
        try {
            boolean start_from_nav = getIntent().getBooleanExtra("start_from_nav", false);
            boolean start_from_nav_trans_img = getIntent().getBooleanExtra("start_from_nav_trans_img", false);
            if (start_from_nav) {
                // A nav-opened screen slides out to the bottom unless it used window transitions,
                // which only happens with the image flag on Lollipop or later. Non-nav screens
                // slide out to the right.
                if (!start_from_nav_trans_img || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    overridePendingTransition(R.anim.activity_stay, R.anim.slide_out_to_bottom);
                }
            } else {
                overridePendingTransition(R.anim.activity_stay, R.anim.slide_right_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Catching Error as well as Exception keeps any failure thrown from the analytics call
            // out of the lifecycle method.
            MobclickAgent.onResume(this);
        } catch (Exception | Error ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPause(this);
        } catch (Exception | Error ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * 显示网络错误的状态
     */
    protected void showNetworkError(LoadingView loadingView, View mContentView) {
        // Both branches hide the content and show loadingView; they differ only in the error type
        // passed, which is chosen from current connectivity.
        boolean isNetOpen = SystemUtils.isNetworkAvailable(getApplicationContext());
        if (isNetOpen) {// 如果网络已经连接，但是拿不到数据，应该是服务器错误
            this.setLoadingState(LoadingView.ErrorType.RESPONSE_FAILURE, loadingView, mContentView);

        } else {
            this.setLoadingState(LoadingView.ErrorType.NOTCONNECTED, loadingView, mContentView);
        }
    }

    private void setLoadingState(LoadingView.ErrorType type, LoadingView loadingView, View mContentView) {
        // If mContentView is null, the first call throws and is caught, so loadingView is left
        // unchanged.
        try {
            mContentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setImageOnNetChange(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 已经有数据的时候，显示ListView,并且loadingView不显示了
     */
    protected void showContent(LoadingView loadingView, View showView) {
        // Unlike setViewVisible, there is no null check here, so both views must be non-null.
        loadingView.setVisibility(View.GONE);
        showView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示View
     */
    protected void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 显示View
     */
    protected void setViewVisibility(View view, boolean visible, boolean dismiss) {
        if (view != null) {
            // visible gives VISIBLE. Otherwise dismiss true gives GONE, which frees the layout
            // space, and dismiss false gives INVISIBLE, which keeps the space.
            view.setVisibility(visible ? View.VISIBLE : dismiss ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * 关闭正在显示的dialog
     */
    protected void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * 显示等待框
     */
    protected void showLoading() {
        // A dialog that is already showing is cancelled and then shown again. The final check
        // shows the dialog only if it is not already showing, whatever state DialogUtils returned
        // it in.
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.showLoading(this);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 显示等待框
     *
     * @param msg
     */
    protected void showLoadingMessage(String msg) {
        // Same flow as showLoading. On later calls msg is ignored because the existing dialog is
        // reused.
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.showLoading(this, msg);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏键盘
     *
     * @param editText 输入框
     */
    protected void hideKeyboard(@NonNull EditText editText) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The EditText's window token identifies which window's keyboard to hide. The catch
            // also covers a missing input service.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示Toast
     *
     * @param resId   res的Id
     * @param message 显示的消息
     */
    protected void showToast(int resId, String message) {
        ViewUtils.showToast(getApplicationContext(), resId, message);
    }

    /**
     * 显示SnackBar
     *
     * @param view     view
     * @param duration duration
     * @param message  message
     * @param callback callback
     */
    protected void showSnackbar(@NonNull View view, int duration, String message, Snackbar.Callback callback) {
        try {
            ViewUtils.showSnackbar(view, duration, message, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the Snackbar so the caller can later pass it to dismissSnackbar. Unlike
     * showSnackbar, exceptions from ViewUtils are not caught here.
     */
    protected Snackbar makeSnackbar(View view, String title, String action, OnClickListener l) {
        return ViewUtils.showSnackbarAction(view, title, action, l);
    }

    /**
     * 隐藏SnackBar
     */
    protected void dismissSnackbar(Snackbar snackbar) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Deprecated
    protected void initTitleBar(String mActivityTitle, final boolean showBackBtn, final boolean showSearch) {
        // The layout must contain tv_title and btn_back, since the views are used without null
        // checks. An invalid title leaves the layout's text. When showSearch is false the search
        // button's visibility is not touched.
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        if (SystemUtils.isValidString(mActivityTitle)) {
            titleView.setText(mActivityTitle);
        }

        View backBtn = findViewById(R.id.btn_back);
        if (showBackBtn) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Back goes through onBackPressed here, while initTitleBarWithShare calls
                    // finish directly.
                    onBackPressed();
                }
            });
        } else {
            backBtn.setVisibility(View.GONE);
        }

        View searchBtn = findViewById(R.id.btn_search);
        if (showSearch) {
            searchBtn.setVisibility(View.VISIBLE);
            searchBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Deprecated
    protected void initTitleBarWithShare(String mActivityTitle, final boolean showBackBtn, final boolean showSearch, View.OnClickListener mClickListener) {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        if (SystemUtils.isValidString(mActivityTitle)) {
            titleView.setText(mActivityTitle);
        }

        View backBtn = findViewById(R.id.btn_back);
        if (showBackBtn) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            backBtn.setVisibility(View.GONE);
        }

        View searchBtn = findViewById(R.id.btn_search);
        if (showSearch) {
            searchBtn.setVisibility(View.VISIBLE);
            searchBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        View mShareBtn = findViewById(R.id.btn_share);
        // With a null listener, the share button keeps whatever visibility the layout gives it.
        if (mClickListener != null) {
            mShareBtn.setVisibility(View.VISIBLE);
            mShareBtn.setOnClickListener(mClickListener);
        }
    }

    @Deprecated
    protected void saveInt(String key, int value) {
        CtoApplication.getInstance().getConfigPrefs().putInt(key, value);
    }

    @Deprecated
    protected int loadInt(String key) {
        // A key that was never saved reads as 0.
        return CtoApplication.getInstance().getConfigPrefs().getInt(key, 0);
    }

    protected boolean isErrorCode(String error) {
        // Only the exact string "-3" counts; null gives false because equals is called on the
        // literal.
        return "-3".equals(error);
    }

    public void logout() {
        // The stop broadcast goes out first. The chat exit at the end runs immediately, while the
        // stored-state clearing waits 500 ms on the decor view's message queue.
        sendStopBroadcast();
        getWindow().getDecorView().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Two separate try blocks, so a failure while clearing the encrypted credentials
                // does not skip resetting the login flags and user info.
                try {
                    CtoApplication.getInstance().getEncryptSystemPrefs().putString("info", null);
                    CtoApplication.getInstance().getEncryptSystemPrefs().putString("settingsUsername", null);
                    CtoApplication.getInstance().getEncryptSystemPrefs().putString("settingsPassword", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    CtoApplication.getInstance().getNormalPrefs().setLoggedIn(false);
                    CtoApplication.getInstance().getNormalPrefs().putBoolean("third_platform_login", false);
                    // The client id is reset to the application's system-version value.
                    CtoApplication.getInstance().setClientId(CtoApplication.getInstance().getSysVer());
                    CtoApplication.getInstance().setUserInfo(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        SobotApi.exitSobotChat(getApplicationContext());
    }

    protected void sendStopBroadcast() {
        try {
            Intent sendIntent = new Intent();
            // Only receivers registered for this exact action string receive it.
            sendIntent.setAction("cto51.enterprise.action_stop_from_setting");
            sendBroadcast(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public <T extends ViewGroup> View showEmptyView(T viewGroup, View mEmptyView, @StringRes int emptyTipsRes) {
        // When no view is passed in, a new one is inflated with attachToRoot false and added below
        // as the last child. The caller should keep the returned view and pass it back; passing
        // null each time inflates and adds another empty view on every call.
        if (mEmptyView == null) {
            //Empty View显示一条提示信息
            mEmptyView = LayoutInflater.from(this)
                    .inflate(R.layout.empty_data_layout, viewGroup, false);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // -1 means keep the layout's default tip text.
        if (emptyTipsRes != -1) {
            TextView tipsTv = (TextView) mEmptyView.findViewById(R.id.empty_data_tv);
            tipsTv.setText(emptyTipsRes);
        }
        // The parent check stops a view that is already attached from being added twice. A view
        // detached by removeEmptyView has no parent, so it is added back.
        if (mEmptyView.getParent() == null) {
            viewGroup.addView(mEmptyView, viewGroup.getChildCount());
        }
        return mEmptyView;
    }

    public <T extends ViewGroup> void removeEmptyView(T viewGroup, View mEmptyView) {
        if (mEmptyView != null) {
            viewGroup.removeView(mEmptyView);
        }
    }

    protected void startSignIn(Activity activity, boolean back) {
        // Request code 1 is passed to the launcher, and the given activity, not necessarily this
        // one, is the one that starts sign-in.
        ActivityLauncher.startSignIn(activity, 1, back);
    }

    protected boolean isNetworkConnected() {
        return SystemUtils.isNetworkAvailable(this);
    }
}

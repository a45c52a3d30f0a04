/*
 * Hosts the sign-in flow: a login screen or a registration screen, shown one at a time in the same
 * placeholder and picked by the START_TAG_KEY extra. The toolbar's look follows the shown screen,
 * and `mode` records which one is up. Tapping the toolbar's right text switches to registration,
 * and a finished registration returns to login with the new credentials so the login screen signs
 * in by itself. Pressing back twice within three seconds closes the activity with result 33.
 * Activity results are handed on to the login fragment while it is shown.
 */
package com.evvifen.enterprise.personal.account;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.personal.account.register.RegisterFragment;
import com.evvifen.enterprise.personal.account.thirdparty.LoginFragment;
import com.evvifen.enterprise.views.ToolbarHelper;

public class SignInActivity extends BaseActivity implements
        RegisterFragment.OnRegisterListener, ToolbarHelper.ToolbarListener {

    public static final String START_TAG_KEY         = "sign_start_tag_key";
    public static final String BACK_TAG_KEY          = "sign_back_tag_key";
    /**
     * Single-bit values, 1 and 2; onCreate treats any value other than MODE_LOGIN as registration.
     */
    public static final int    MODE_LOGIN            = 1;
    public static final int    MODE_REGISTER         = 1 << 1;

    private View rootView;
    private int  mode;
    private ToolbarHelper toolbarHelper;
    /**
     * Starts at 0, so the first back press is always far from it and only shows the toast.
     */
    private long          lastBackTime;
    private boolean       backFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        rootView = findViewById(R.id.sign_root);
        toolbarHelper = new ToolbarHelper((Toolbar) findViewById(R.id.toolbar_common), this);
        toolbarHelper.setTitle(R.string.personal_center_login_text);
        toolbarHelper.setRightTextVisible(false);

        Intent intent = getIntent();
        // With no extra, the login screen is shown.
        mode = intent.getIntExtra(START_TAG_KEY, MODE_LOGIN);
        backFlag = intent.getBooleanExtra(BACK_TAG_KEY, false);
        setStatusBarColor(R.color.black);
        if (mode == MODE_LOGIN) {
            showLoginFragment(intent, null, null);
        } else {
            showRegisterFragment(false);
        }
    }

    /**
     * Puts the register entry into the right text, which onRightTextClick turns into the switch to
     * registration, and clears the title.
     */
    public void applyLoginTheme() {
        rootView.setBackgroundResource(R.drawable.bg_login_360dp);
        toolbarHelper.setBackImage(R.drawable.ic_black_back_30dp);
        toolbarHelper.setToolbarColor(R.color.transparent);
        toolbarHelper.setRightTextColor(R.color.third_text);
        toolbarHelper.setRightText(R.string.register_account);
        toolbarHelper.setRightTextVisible(true);
        toolbarHelper.setTitle("");
    }

    /**
     * Leaves the right text visible; showRegisterFragment hides it after calling this.
     */
    public void applyRegisterTheme() {
        toolbarHelper.setBackImage(R.drawable.ic_back_white_24dp);
        toolbarHelper.setToolbarColor(R.color.primary);
        toolbarHelper.setRightTextColor(R.color.white);
        toolbarHelper.setTitle(R.string.register_account);
    }

    /**
     * Only from Lollipop on; the translucent flag is cleared first because the colour set below
     * would not show through it. Any failure is printed and the bar keeps its current look.
     */
    private void setStatusBarColor(@ColorRes int colorId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(colorId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null pwd turns auto-login on, so after onRegistered("a", "p") the fragment fills in
     * both fields and signs in at once. The launching intent's login_params_key extra is passed
     * through unchanged.
     */
    private void showLoginFragment(Intent intent, String account, String pwd) {
        applyLoginTheme();
        mode = MODE_LOGIN;
        Fragment fragment = LoginFragment.newInstance(
                intent.getStringExtra("login_params_key"),
                account,
                pwd,
                pwd != null);
        // The TAG lets onActivityResult find this fragment again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_sign_placeholder_fl, fragment, LoginFragment.TAG)
                .commit();
    }

    /**
     * `anim` adds the open transition; it is true only when the user taps the toolbar's right
     * text.
     */
    private void showRegisterFragment(boolean anim) {
        applyRegisterTheme();
        mode = MODE_REGISTER;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom,
                        R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
                .replace(R.id.activity_sign_placeholder_fl, new RegisterFragment(), RegisterFragment.TAG);
        // fragment open transition
        if (anim) ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
        toolbarHelper.setTitle(R.string.register_account);
        toolbarHelper.setRightText("");
        toolbarHelper.setRightTextVisible(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back is always consumed here, so the system never pops or finishes on its own.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBack();
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public void onBack() {
        // Example: a press at 10000 ms stores that time; a second at 12500 ms is 2500 ms later,
        // within 3000, so the activity finishes; a press at 14000 ms would only reset the timer.
        if (System.currentTimeMillis() - lastBackTime <= 3000L) {
            Intent intent = new Intent();
            intent.putExtra("exit_app", true);
            setResult(33, intent);
            finish();
        } else {
            lastBackTime = System.currentTimeMillis();
            CtoApplication.getInstance().showToastRes(R.string.double_click_to_exit);
        }
    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onRightTextClick() {
        showRegisterFragment(true);
    }

    @Override
    public void onRightClick() {

    }

    @Override
    public void onRegistered(String account, String pwd) {
        // A null account keeps the registration screen up.
        if (account != null) showLoginFragment(getIntent(), account, pwd);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login fragment starts the binding screen through the activity, so the result arrives
        // here and has to be handed on by hand; in register mode it is dropped.
        if (mode == MODE_LOGIN) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
            if (fragment != null) {
                ((LoginFragment) fragment)
                        .onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}

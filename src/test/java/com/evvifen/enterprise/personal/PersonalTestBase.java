package com.evvifen.enterprise.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.personal.account.SignInActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** Account and personal tests: a fresh backend for every test (each may change users), and the steps they share. */
public abstract class PersonalTestBase extends ServerTestBase {

    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = new AppServer(0).start();
        System.setProperty("app.server", server.getUrl());
    }

    /** Signs in on the sign-in screen as a user does; returns the user handed back to the caller. */
    protected static UserInfoBean signIn(String account, String password) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_account_tv)).setText(account);
        ((EditText) a.findViewById(R.id.login_password_tv)).setText(password);
        a.findViewById(R.id.login_btn).performClick();
        await(a::isFinishing);
        assertEquals(33, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableExtra("user_info_bean");
    }

    /** Opens the main screen at one of its tabs (2 learn records, 3 settings) and returns that tab's fragment. */
    protected static <F extends Fragment> F tab(Class<F> type, int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the screen started, or fails. */
    protected static Intent started(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return intent;
    }

    /** Whether a view showing this text is on the screen (snackbars sit in the window's views). */
    protected static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

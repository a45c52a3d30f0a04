package com.evvifen.enterprise.personal.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.personal.UserInfoBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountJobsTest extends ServerTestBase {

    @Test
    public void signInWithAccountAndPassword() {
        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity a = c.get();
        ((EditText) a.findViewById(R.id.login_account_tv)).setText("demo");
        ((EditText) a.findViewById(R.id.login_password_tv)).setText("demo123");
        a.findViewById(R.id.login_btn).performClick();
        await(a::isFinishing);
        assertEquals(33, shadowOf(a).getResultCode());
        UserInfoBean bean = shadowOf(a).getResultIntent().getParcelableExtra("user_info_bean");
        assertEquals("10001", bean.getUserId());
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
    }
}

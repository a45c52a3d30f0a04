/*
 * Third-party sign-in tests pick the account the authorisation answers with through the system
 * properties app.wechat.account and app.weibo.account, set before the entry is clicked. A bound
 * account signs in at once and finishes the sign-in screen with the user; an unbound one starts
 * ThirdPartyBindActivity, where a mobile is bound with an SMS code before the sign-in completes.
 * With no account or an unknown one the screen must stay as it was.
 */
package com.evvifen.enterprise.personal.account.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.PersonalTestBase;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.personal.account.SignInActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** WeChat and Weibo sign-in from the sign-in screen's entries (the stand-ins answer as the account set). */
public class ThirdPartySignInTest extends PersonalTestBase {

    /**
     * System properties live for the whole JVM, so both are cleared after every test to keep one
     * test's account out of the next.
     */
    @After
    public void noAccount() {
        System.clearProperty("app.wechat.account");
        System.clearProperty("app.weibo.account");
    }

    @Test
    public void boundWeChatUserIsSignedIn() {
        // The tests expect this account value to resolve to user 10001.
        System.setProperty("app.wechat.account", "wx-openid-10001");
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        a.findViewById(R.id.login_wechat_btn).performClick();
        await(a::isFinishing);
        // A bound sign-in finishes with result code 33 and sets the third_platform_login
        // preference to true.
        assertEquals(33, shadowOf(a).getResultCode());
        assertEquals("10001", ((UserInfoBean) shadowOf(a).getResultIntent().getParcelableExtra("user_info_bean")).getUserId());
        assertTrue(CtoApplication.getInstance().getNormalPrefs().getBoolean("third_platform_login", false));
    }

    @Test
    public void unboundWeiboUserBindsAMobileAndIsSignedIn() {
        System.setProperty("app.weibo.account", "wb-token-1/5550001");
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        a.findViewById(R.id.login_weibo_btn).performClick();
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // The bind screen is started for a result with request code 273.
        assertEquals(273, shadowOf(a).peekNextStartedActivityForResult().requestCode);
        // started() removes the intent that was peeked above, and the bind screen is built from
        // it.
        Intent request = started(a);
        ThirdPartyBindActivity bind = Robolectric.buildActivity(ThirdPartyBindActivity.class, request).setup().get();
        setText(bind, R.id.bind_phone_tv, "13700000008");
        bind.findViewById(R.id.send_vcode_btn).performClick();
        await(() -> server.smsCode("13700000008") != null);
        setText(bind, R.id.common_vcode_tv, server.smsCode("13700000008"));
        bind.findViewById(R.id.bind_phone_commit_btn).performClick();
        await(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // Handing the bind result back must finish the sign-in screen with the user now carrying
        // the bound mobile, the same user the app stores.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertTrue(a.isFinishing());
        UserInfoBean user = shadowOf(a).getResultIntent().getParcelableExtra("user_info_bean");
        assertEquals("13700000008", user.getMobile());
        assertEquals(user.getUserId(), CtoApplication.getInstance().getUserInfo().getUserId());
    }

    /** Cancelled, or a code WeChat refuses (errcode 40029): no dialog is left up and the screen stays. */
    @Test
    public void cancelledOrRefusedAuthorisationLeavesTheScreen() {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The first two clicks run with neither property set; the third uses an account value the
        // tests treat as unknown.
        a.findViewById(R.id.login_wechat_btn).performClick();
        a.findViewById(R.id.login_weibo_btn).performClick();
        System.setProperty("app.wechat.account", "wx-openid-unknown");
        a.findViewById(R.id.login_wechat_btn).performClick();
        // The inherited awaitAnswers is called before the checks, so they run only after the
        // clicks have been answered.
        awaitAnswers();
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

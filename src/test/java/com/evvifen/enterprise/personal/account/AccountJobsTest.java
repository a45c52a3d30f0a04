/*
 * Exercises sign-in, registration with an SMS code, password recovery by mobile or email, password
 * reset and password change by driving the real activities through Robolectric. Each test builds a
 * screen with buildActivity().setup(), types into fields, clicks, and then either asserts at once
 * on checks made on the click or waits with the inherited await for a backend answer. The SMS
 * codes the backend sent are read back through server.smsCode, and a test types them in or picks a
 * code sure to differ. Robolectric never launches the activities a screen starts, so the tests
 * build each next screen from the started intent and pass its result back with receiveResult.
 */
package com.evvifen.enterprise.personal.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.PersonalTestBase;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.personal.account.find_pwd.EmailFindPwdFragment;
import com.evvifen.enterprise.personal.account.find_pwd.FindPwdActivity;
import com.evvifen.enterprise.personal.account.set_pwd.SetPwdActivity;
import com.evvifen.enterprise.personal.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign in, register, find and reset the password, change it (log out: DownloadRulesTest). */
public class AccountJobsTest extends PersonalTestBase {

    /**
     * Reads the error set on a TextInputLayout; String.valueOf turns a missing error into "null",
     * so the equality assertions fail with a readable value rather than throwing.
     */
    private static CharSequence error(Activity a, int layoutId) {
        return ((TextInputLayout) a.findViewById(layoutId)).getError();
    }

    private static void idle() {
        // Runs the main looper's pending tasks, such as the fragment work a click posts, so the
        // views the next step looks up already exist.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInSavesTheUserAndHandsItBack() {
        // signIn is inherited; the demo account comes back as user 10001, and the sign-in must
        // also set the logged-in flag and the stored user name.
        UserInfoBean user = signIn("demo", "demo123");
        assertEquals("10001", user.getUserId());
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
        assertEquals("demo", CtoApplication.getInstance().getUserInfo().getUserName());
        // the next sign-in screen offers the account just used
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals("demo", ((EditText) again.findViewById(R.id.login_account_tv)).getText().toString());
    }

    @Test
    public void signInChecksEmptyFieldsAndReportsAWrongPassword() {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Clicking with both fields empty sets both errors synchronously, so they are asserted
        // without waiting.
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(a.getString(R.string.account_cannot_empty), String.valueOf(error(a, R.id.login_account_tl)));
        assertEquals(a.getString(R.string.pwd_cannot_empty), String.valueOf(error(a, R.id.login_password_tl)));

        setText(a, R.id.login_account_tv, "demo");
        setText(a, R.id.login_password_tv, "wrong-pass");
        a.findViewById(R.id.login_btn).performClick();
        // The backend's message is compared literally; the screen must stay open and the logged-in
        // flag must stay false.
        await(() -> "用户名或密码错误".equals(toast()));
        assertFalse(a.isFinishing());
        assertFalse(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
    }

    /** Opens the register form from the sign-in toolbar and fills it. */
    private static SignInActivity registerForm(String phone, String name, String password) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        View register = a.findViewById(R.id.toolbar_right_tv_common);
        // the entry keeps to the toolbar's right end, clear of the back button
        assertTrue(register.getLeft() > a.findViewById(R.id.toolbar_back_img_common).getRight());
        register.performClick();
        // The form appears only after the posted work of the click runs, so the fields are set
        // after idling.
        idle();
        setText(a, R.id.register_account_et, phone);
        setText(a, R.id.register_name_et, name);
        setText(a, R.id.register_password_et, password);
        ((android.widget.CheckBox) a.findViewById(R.id.licence_check_box)).setChecked(true);
        return a;
    }

    @Test
    public void registerWithAnSmsCodeThenSignsInAutomatically() {
        SignInActivity a = registerForm("13900000005", "newbie", "abc123");
        TextView send = (TextView) a.findViewById(R.id.send_vcode_btn);
        send.performClick();
        // the 60 s countdown runs on the button
        await(() -> server.smsCode("13900000005") != null && send.getText().toString().contains("秒"));
        assertFalse(send.isEnabled());
        // Types exactly the code the backend recorded, so the commit succeeds.
        setText(a, R.id.common_vcode_tv, server.smsCode("13900000005"));
        a.findViewById(R.id.register_commit_btn).performClick();
        await(a::isFinishing);
        // The finished screen's result intent carries the new user under "user_info_bean", and the
        // app must then count as logged in.
        UserInfoBean user = shadowOf(a).getResultIntent().getParcelableExtra("user_info_bean");
        assertEquals("newbie", user.getUserName());
        assertEquals("13900000005", user.getMobile());
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
    }

    @Test
    public void registerChecksAShortPasswordAndAWrongSmsCode() {
        SignInActivity a = registerForm("13900000006", "newbie2", "abc");
        a.findViewById(R.id.register_commit_btn).performClick();
        // "abc" has three characters, below the minimum of 6 formatted into the message, and the
        // error is asserted right after the click with no wait.
        assertEquals(String.format(a.getString(R.string.user_login_pwd_min_text), 6),
                String.valueOf(error(a, R.id.register_password_tl)));

        setText(a, R.id.register_password_et, "abc123");
        a.findViewById(R.id.send_vcode_btn).performClick();
        await(() -> server.smsCode("13900000006") != null && a.getString(R.string.vcode_has_send).equals(toast()));
        // Chooses a code that surely differs from the one sent: "111111" when the sent code is
        // "000000", otherwise "000000".
        setText(a, R.id.common_vcode_tv, "000000".equals(server.smsCode("13900000006")) ? "111111" : "000000");
        a.findViewById(R.id.register_commit_btn).performClick();
        await(() -> "验证码错误或已过期".equals(toast()));
        assertFalse(a.isFinishing());
    }

    /**
     * Returns the first fragment of the given type held by the activity's support fragment
     * manager, failing when none is attached.
     */
    private static Fragment page(FindPwdActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void findPasswordByMobileThenSetANewOne() {
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        idle();
        setText(find, R.id.find_pwd_phone_tv, "13800000001");
        find.findViewById(R.id.send_vcode_btn).performClick();
        // A disabled send button shows that the countdown has started, which happens once the code
        // is sent.
        await(() -> server.smsCode("13800000001") != null && !find.findViewById(R.id.send_vcode_btn).isEnabled());
        setText(find, R.id.common_vcode_tv, server.smsCode("13800000001"));
        find.findViewById(R.id.find_pwd_commit_btn).performClick();
        // peekNextStartedActivityForResult leaves the intent queued, so started() can still take
        // it next.
        await(() -> shadowOf(find).peekNextStartedActivityForResult() != null);
        Intent setPwd = started(find);
        assertEquals(SetPwdActivity.class.getName(), setPwd.getComponent().getClassName());
        // The reset screen is opened with start_tag 1 and a secure_code; with that tag the
        // original-password field is hidden, as the next check shows.
        assertEquals(1, setPwd.getIntExtra("start_tag", 0));
        assertNotNull(setPwd.getStringExtra("secure_code"));

        SetPwdActivity reset = Robolectric.buildActivity(SetPwdActivity.class, setPwd).setup().get();
        assertEquals(View.GONE, reset.findViewById(R.id.set_pwd_activity_origin_pwd_tv).getVisibility());
        setText(reset, R.id.set_pwd_activity_first_tv, "newpass1");
        setText(reset, R.id.set_pwd_activity_repeat_tv, "newpass1");
        reset.findViewById(R.id.set_pwd_activity_commit_btn).performClick();
        await(reset::isFinishing);
        // The reset screen finishes with result code 1, which is handed back by hand below; the
        // recovery screen must then finish with RESULT_FIND_PWD.
        assertEquals(1, shadowOf(reset).getResultCode());
        shadowOf(find).receiveResult(setPwd, 1, shadowOf(reset).getResultIntent());
        assertTrue(find.isFinishing());
        assertEquals(FindPwdActivity.RESULT_FIND_PWD, shadowOf(find).getResultCode());

        // Signing in with the new password shows that the backend stored it.
        assertEquals("10001", signIn("demo", "newpass1").getUserId());
    }

    @Test
    public void findPasswordByMobileReportsAWrongSmsCode() {
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        idle();
        setText(find, R.id.find_pwd_phone_tv, "13800000001");
        find.findViewById(R.id.send_vcode_btn).performClick();
        await(() -> server.smsCode("13800000001") != null && !find.findViewById(R.id.send_vcode_btn).isEnabled());
        setText(find, R.id.common_vcode_tv, "000000".equals(server.smsCode("13800000001")) ? "111111" : "000000");
        find.findViewById(R.id.find_pwd_commit_btn).performClick();
        await(() -> "验证码错误或已过期".equals(toast()));
        // A rejected code must not start the reset screen.
        assertNull(shadowOf(find).getNextStartedActivity());
    }

    @Test
    public void findPasswordByEmailShowsTheMailNotice() {
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        idle();
        // The mobile page uses the same find_pwd_commit_btn id, so the button is looked up inside
        // the email fragment's own view rather than the activity's.
        View email = page(find, EmailFindPwdFragment.class).getView();
        ((EditText) email.findViewById(R.id.find_pwd_email_et)).setText("demo@example.com");
        email.findViewById(R.id.find_pwd_commit_btn).performClick();
        TextView notice = (TextView) email.findViewById(R.id.find_pwd_email_send_notice);
        // Success shows a notice that repeats the typed address and hides the commit button.
        await(() -> notice.getVisibility() == View.VISIBLE);
        assertTrue(notice.getText().toString().contains("demo@example.com"));
        assertEquals(View.GONE, email.findViewById(R.id.find_pwd_commit_btn).getVisibility());
    }

    @Test
    public void setPasswordChecksLengthAndThatBothEntriesMatch() {
        // Only start_tag 1 is given, with no secure_code; the checks tested here run on the click,
        // so nothing reaches the backend.
        Intent intent = new Intent(CtoApplication.getInstance(), SetPwdActivity.class).putExtra("start_tag", 1);
        SetPwdActivity a = Robolectric.buildActivity(SetPwdActivity.class, intent).setup().get();
        setText(a, R.id.set_pwd_activity_first_tv, "abc");
        setText(a, R.id.set_pwd_activity_repeat_tv, "abc");
        a.findViewById(R.id.set_pwd_activity_commit_btn).performClick();
        assertEquals(String.format(a.getString(R.string.user_login_pwd_min_text), 6),
                String.valueOf(error(a, R.id.set_pwd_activity_first_tl)));
        // Seven characters pass the length check but the entries differ, so the error lands on the
        // repeat layout, whose id ends in "_lt".
        setText(a, R.id.set_pwd_activity_first_tv, "abcdef1");
        setText(a, R.id.set_pwd_activity_repeat_tv, "abcdef2");
        a.findViewById(R.id.set_pwd_activity_commit_btn).performClick();
        assertEquals(a.getString(R.string.pay_pwd_repeat_match_notice), String.valueOf(error(a, R.id.set_pwd_activity_repeat_lt)));
        assertFalse(a.isFinishing());
    }

    /** The profile's change-password row opens SetPwdActivity with tag 2. */
    private static SetPwdActivity changePasswordScreen() {
        // The profile is built with no sign-in here; each caller signs in first.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_change_pwd_ll).performClick();
        Intent intent = started(profile);
        // Tag 2 is the variant that shows the original-password field, which the change-password
        // tests fill.
        assertEquals(2, intent.getIntExtra("start_tag", 0));
        return Robolectric.buildActivity(SetPwdActivity.class, intent).setup().get();
    }

    @Test
    public void changePasswordFromTheProfile() {
        signIn("demo", "demo123");
        SetPwdActivity a = changePasswordScreen();
        setText(a, R.id.set_pwd_activity_origin_pwd_tv, "demo123");
        setText(a, R.id.set_pwd_activity_first_tv, "newpass2");
        setText(a, R.id.set_pwd_activity_repeat_tv, "newpass2");
        a.findViewById(R.id.set_pwd_activity_commit_btn).performClick();
        await(a::isFinishing);
        // Result code 1, as for a reset, and the new password must then sign in.
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("10001", signIn("demo", "newpass2").getUserId());
    }

    @Test
    public void changePasswordNeedsTheRightOriginalAndASignedInUser() {
        signIn("demo", "demo123");
        SetPwdActivity a = changePasswordScreen();
        a.findViewById(R.id.set_pwd_activity_commit_btn).performClick();
        // With the original password empty, its error is set on the click, before any request.
        assertEquals(a.getString(R.string.origin_pwd_not_be_empty), String.valueOf(error(a, R.id.set_pwd_activity_origin_pwd_tl)));
        setText(a, R.id.set_pwd_activity_origin_pwd_tv, "not-mine");
        setText(a, R.id.set_pwd_activity_first_tv, "newpass3");
        setText(a, R.id.set_pwd_activity_repeat_tv, "newpass3");
        a.findViewById(R.id.set_pwd_activity_commit_btn).performClick();
        // The wrong-original message is searched for among the window's views with shows rather
        // than read as a toast.
        await(() -> shows(a, "原密码错误"));
        assertFalse(a.isFinishing());

        // Clearing the logged-in flag makes the next commit show the relogin toast and finish at
        // once, which is checked with no wait.
        CtoApplication.getInstance().getNormalPrefs().setLoggedIn(false);
        a.findViewById(R.id.set_pwd_activity_commit_btn).performClick();
        assertEquals(a.getString(R.string.relogin_notice), toast());
        assertTrue(a.isFinishing());
    }
}

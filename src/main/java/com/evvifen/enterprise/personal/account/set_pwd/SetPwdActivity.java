/*
 * Lets the user set a new password in one of two modes, chosen by an Intent extra. Reset mode
 * hides the old-password field and sends the new password with a secure code taken from the
 * Intent. Change mode also requires the old password. Input is checked locally when the commit
 * button or the keyboard's done action fires, and only when every check passes does it show
 * loading and ask the presenter to submit. The presenter reads the field values back through this
 * class's getters, and its callback either returns result 1 and closes or shows the failure.
 */
package com.evvifen.enterprise.personal.account.set_pwd;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.views.ToolbarHelper;
import com.evvifen.enterprise.views.text.ClearErrorWatcher;
import com.evvifen.enterprise.views.text.ShowHidePasswordEditText;

import java.lang.ref.WeakReference;

public class SetPwdActivity extends BaseActivity implements
        View.OnClickListener, SetPwdContract.SetPwdView<Object>, ToolbarHelper.ToolbarListener {
    /**
     * 1为重置密码，2为修改密码
     */
    private int startTag;
    /**
     * 原密码
     */
    private EditText originPwdEdit;
    /**
     * 新密码
     */
    private ShowHidePasswordEditText firstPwdEdit;
    /**
     * 再次输入新密码
     */
    private EditText repeatPwdEdit;
    /**
     * 重置密码的验证码
     */
    private String secureCode;

    /**
     * Created in onCreate with this activity as its view; validateAndSubmit checks it for null
     * before submitting.
     */
    private SetPwdContract.SetPwdPresenter presenter;
    private TextInputLayout originPwdLayout;
    private TextInputLayout firstPwdLayout;
    private TextInputLayout repeatPwdLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_pwd);
        presenter = new SetPwdPresenterImpl(this);
        originPwdLayout = (TextInputLayout) findViewById(R.id.set_pwd_activity_origin_pwd_tl);
        originPwdEdit = (EditText) findViewById(R.id.set_pwd_activity_origin_pwd_tv);
        firstPwdEdit = (ShowHidePasswordEditText) findViewById(R.id.set_pwd_activity_first_tv);
        firstPwdLayout = (TextInputLayout) findViewById(R.id.set_pwd_activity_first_tl);
        repeatPwdEdit = (EditText) findViewById(R.id.set_pwd_activity_repeat_tv);
        repeatPwdLayout = (TextInputLayout) findViewById(R.id.set_pwd_activity_repeat_lt);
        findViewById(R.id.set_pwd_activity_commit_btn).setOnClickListener(this);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so secureCode is null unless the
        // caller supplied it; only reset mode sends it.
        secureCode = intent.getStringExtra(SECURE_CODE_KEY);
        // A missing start tag falls back to TAG_DEFAULT, which has the same value as
        // TAG_RESET_PWD, so an Intent without the extra opens in reset mode.
        startTag = intent.getIntExtra(START_TAG_KEY, TAG_DEFAULT);
        ToolbarHelper helper  =
                new ToolbarHelper((Toolbar) findViewById(R.id.toolbar_common), this);
        // Reset mode hides both the old-password layout and its field; change mode shows them and
        // replaces the hints of all three layouts.
        if (startTag == TAG_RESET_PWD) {
            helper.setTitle(R.string.reset_user_pwd);
            originPwdLayout.setVisibility(View.GONE);
            originPwdEdit.setVisibility(View.GONE);
        } else {
            originPwdLayout.setHint(getString(R.string.origin_user_pwd));
            originPwdLayout.setVisibility(View.VISIBLE);
            originPwdEdit.setVisibility(View.VISIBLE);
            firstPwdLayout.setHint(getString(R.string.new_pwd));
            repeatPwdLayout.setHint(getString(R.string.repeat_new_pwd));

            helper.setTitle(R.string.change_user_pwd);

        }

        bindListeners();
    }

    /**
     * Wires the keyboard flow from the new-password field to the repeat field to submit, and
     * attaches to each field a ClearErrorWatcher built with that field's own layout.
     */
    private void bindListeners() {
        // 密码输入框获取焦点时光标跳到末尾，方便输入
        firstPwdEdit.setOnFocusChangeListener(
                new CursorToEndFocusListener(firstPwdEdit));
        repeatPwdEdit.setOnFocusChangeListener(
                new CursorToEndFocusListener(repeatPwdEdit));

        // Moves focus on the next action or the custom action id; returning true marks the action
        // as handled.
        firstPwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnVal = false;
                if (EditorInfo.IME_ACTION_NEXT == actionId
                        || R.id.set_pwd_first_ime_action == actionId) {
                    repeatPwdEdit.requestFocus();
                    returnVal = true;
                }

                return returnVal;
            }
        });
        // The done action or the custom id on the repeat field runs the same submit path as the
        // commit button.
        repeatPwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnVal = false;
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || R.id.set_pwd_repeat_ime_action == actionId) {
                    submit();
                    returnVal = true;
                }

                return returnVal;
            }
        });

        originPwdEdit.addTextChangedListener(new ClearErrorWatcher(originPwdLayout));
        firstPwdEdit.addTextChangedListener(new ClearErrorWatcher(firstPwdLayout));
        repeatPwdEdit.addTextChangedListener(new ClearErrorWatcher(repeatPwdLayout));
    }

    /**
     * Holds its field through a WeakReference, so the listener does not keep the field alive. When
     * the field gains focus it places the cursor after the last character; for example, text of
     * length 8 gets selection 8. Any exception here is caught and printed, so a focus change
     * cannot crash the screen.
     */
    private static class CursorToEndFocusListener implements View.OnFocusChangeListener {
        private final WeakReference<EditText> editText;
        CursorToEndFocusListener(EditText editText) {
            this.editText = new WeakReference<EditText>(editText);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                if (hasFocus && null != editText.get()) {
                    editText.get().setSelection(editText.get().getText().length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any error still shown on the three layouts as the screen is destroyed.
        originPwdLayout.setError(null);
        firstPwdLayout.setError(null);
        repeatPwdLayout.setError(null);
    }

    /**
     * The toolbar's back action closes the screen without setting a result.
     */
    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onTitleClick() {
        // do nothing
    }

    @Override
    public void onRightTextClick() {
        // do nothing
    }

    @Override
    public void onRightClick() {
        // do nothing
    }

    /**
     * The presenter calls these getters when submitting; each text getter returns the field's text
     * at call time, not a cached copy.
     */
    @Override
    public int getStartTag() {
        return startTag;
    }

    @Override
    public String getOriginPwd() {
        return originPwdEdit.getText().toString();
    }

    @Override
    public String getFirstPwd() {
        return firstPwdEdit.getText().toString();
    }

    @Override
    public String getRepeatPwd() {
        return repeatPwdEdit.getText().toString();
    }

    @Override
    public String getSecureCode() {
        return secureCode;
    }

    /**
     * Hides the loading dialog, then returns result code 1 with RESULT_KEY set to 1 so the caller
     * can tell the password was saved, and closes.
     */
    @Override
    public void onBusinessSuccess(Object data) {
        dismissDialog(loadingDialog);
        Toast.makeText(this, R.string.modify_success, Toast.LENGTH_SHORT).show();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SetPwdContract.SetPwdView.RESULT_KEY, 1);
        setResult(1, resultIntent);
        finish();
    }

    /**
     * Hides the loading dialog first. When isErrorCode accepts errorCode, the screen closes with
     * no message. Otherwise a non-empty message is shown as a short Snackbar on the content root,
     * and an empty or null message shows nothing.
     */
    @Override
    public void onBusinessFailed(String message, String errorCode) {
        dismissDialog(loadingDialog);
        if (isErrorCode(errorCode)) {
            finish();
        } else {
            if (!TextUtils.isEmpty(message)) {
                try {
                    showSnackbar(findViewById(android.R.id.content), Snackbar.LENGTH_SHORT,
                            message, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads all three fields once and compares the two new-password entries before branching on
     * the mode; a start tag other than the two known values matches no case and does nothing.
     */
    private void submit() {
        String originPwd = originPwdEdit.getText().toString();
        String firstPwd = firstPwdEdit.getText().toString();
        String repeatPwd = repeatPwdEdit.getText().toString();
        boolean equal = firstPwd.equals(repeatPwd);
        switch (startTag) {
            case TAG_RESET_PWD: {
                validateAndSubmit(firstPwd, repeatPwd, equal);
                break;
            }

            case TAG_CHANGE_PWD: {
                // Change mode requires the old password; when it is empty, only that error is set
                // and the new-password checks are skipped.
                if (TextUtils.isEmpty(originPwd)) {
                    originPwdLayout.setError(getString(R.string.origin_pwd_not_be_empty));
                    break;
                }
                validateAndSubmit(firstPwd, repeatPwd, equal);
                break;
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty new password, fewer than 6
     * characters, then mismatch. For example, new "abc12" with repeat "abc12" fails the length
     * check even though they match, and new "abc123" with repeat "abc124" reaches the mismatch
     * branch.
     */
    private void validateAndSubmit(String firstPwd, String repeatPwd, boolean equal) {
        if (TextUtils.isEmpty(firstPwd)) {
            // When both entries are empty, the repeat field is flagged too, so both errors show at
            // once.
            if (TextUtils.isEmpty(repeatPwd)) {
                repeatPwdLayout.setError(getString(R.string.pay_pwd_repeat_empty_notice));
            }
            firstPwdLayout.setError(getString(R.string.pwd_cannot_empty));
        } else if (firstPwdEdit.length() < 6) {
            firstPwdLayout.setError(String.format(getString(R.string.user_login_pwd_min_text), 6));
            firstPwdEdit.requestFocus();
        } else if (!equal) {
            // An empty repeat entry gets the empty notice rather than the mismatch notice.
            if (TextUtils.isEmpty(repeatPwd)) {
                repeatPwdLayout.setError(getString(R.string.pay_pwd_repeat_empty_notice));
            } else {
                repeatPwdLayout.setError(getString(R.string.pay_pwd_repeat_match_notice));
            }
        } else if (null != presenter) {
            showLoading();
            // Reset mode submits without a login check; change mode needs a logged-in user,
            // otherwise it shows the relogin notice and closes.
            if (getStartTag() == TAG_RESET_PWD) {
                presenter.submit();
            } else {
                if (Constant.isLogin()) {
                    presenter.submit();
                } else {
                    showToast(-1, getString(R.string.relogin_notice));
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the commit button is registered with this listener; any other id falls to
            // default and does nothing.
            case R.id.set_pwd_activity_commit_btn: {
                submit();
                break;
            }

            default:
                break;
        }
    }
}

/*
 * Lets the user request a password-reset link by email and, once the server accepts, swaps the
 * form for a notice with a link to the mail host of the entered address. The fragment is the view
 * for a FindPwdPresenterImpl created in onCreate. onCommitClick validates the text and calls
 * submit. The presenter then reads the account type and address back through the getters and
 * replies through showResetSent or onBusinessFailed. A loading dialog is shown before each submit
 * and is cancelled in each reply callback. The getters and replies read views bound in
 * onCreateView, so that method must have run first.
 */
package com.evvifen.enterprise.personal.account.find_pwd;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.text.ClearErrorWatcher;
import com.umeng.analytics.MobclickAgent;

public class EmailFindPwdFragment extends BaseFragment implements View.OnClickListener, FindPwdContract.FindPwdView{
    private static final String TAG = EmailFindPwdFragment.class.getSimpleName();

    /**
     * Created in onCreate and never replaced; onCommitClick does not submit while it is still
     * null.
     */
    private FindPwdContract.FindPwdPresenter presenter;

    private EditText emailEditText;
    private TextInputLayout emailLayout;
    private TextView sendNoticeView;
    private View commitButton;

    public static EmailFindPwdFragment newInstance(){
        return new EmailFindPwdFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FindPwdPresenterImpl(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_pwd_email, container, false);

        sendNoticeView = (TextView) view.findViewById(R.id.find_pwd_email_send_notice);
        commitButton = view.findViewById(R.id.find_pwd_commit_btn);
        // Starts disabled. The second text watcher below enables it only once SystemUtils.isEmail
        // accepts the text, so an untouched field cannot be submitted by tapping.
        commitButton.setEnabled(false);
        commitButton.setOnClickListener(this);

        emailEditText = (EditText) view.findViewById(R.id.find_pwd_email_et);
        emailLayout = (TextInputLayout) view.findViewById(R.id.find_pwd_email_tl);

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    // Moves the caret after the last character whenever the field gains focus.
                    emailEditText.setSelection(emailEditText.getText().length());
                }
            }
        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The custom IME action id from the layout and the standard Done action both
                // submit, the same as tapping the button. Any other action returns false and is
                // left to the system.
                if(actionId == R.id.find_pwd_email_ime_action
                        || actionId == EditorInfo.IME_ACTION_DONE){
                    onCommitClick();
                    handled = true;
                }
                return handled;
            }
        });

        // The layout passed here is the same one validateEmail writes its errors to.
        emailEditText.addTextChangedListener(new ClearErrorWatcher(emailLayout));

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputed after every edit, so deleting a character that breaks the format
                // disables the button again.
                commitButton.setEnabled(SystemUtils.isEmail(editable.toString()));
                commitButton.setClickable(true);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    private void onCommitClick(){
        // The network check runs only for input that passed validation. An offline user with a
        // malformed address therefore sees the field error, not the connectivity toast.
        if(presenter != null && validateEmail()){
            if(isNetCon()){
                showLoadingDialog();
                presenter.submit();
            }else{
                CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
            }
        }
    }

    /**
     * Returns true only for non-empty text that SystemUtils.isEmail accepts. The empty case is
     * tested first so it gets its own message rather than the format error.
     */
    private boolean validateEmail(){
        String email = emailEditText.getText().toString();
        if(TextUtils.isEmpty(email)){
            emailLayout.setError(getString(R.string.email_cannot_empty));
        }else if(!SystemUtils.isEmail(email)){
            emailLayout.setError(getString(R.string.email_format_error));
        }else{
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView never ran.
        if(emailLayout != null){
            emailLayout.setError(null);
        }
    }

    @Override
    public String getAccountType() {
        return "email";
    }

    @Override
    public String getPhone() {
        // Email resets carry no phone or code. The presenter passes these nulls to the account
        // service together with type "email".
        return null;
    }

    @Override
    public String getEmail() {
        return emailEditText.getText().toString();
    }

    @Override
    public String getVcode() {
        return null;
    }

    @Override
    public void onSendSuccess() {
        // In the presenter only the verification-code path calls this; here it just clears the
        // dialog.
        cancelLoadingDialog(mLoadingDialog);
    }

    @Override
    public void onBusinessSuccess(Object data) {

    }

    @Override
    public void onBusinessFailed(String message, String code) {
        cancelLoadingDialog(mLoadingDialog);
        // Codes that isAuthError accepts produce no toast, and neither does a null message.
        if(!isAuthError(code)) {
            if(message != null) showToast(-1, message);
        }
    }

    @Override
    public void showResetSent(String message) {
        cancelLoadingDialog(mLoadingDialog);

        // Read before the inputs are hidden so the notice can repeat the address.
        String email = emailEditText.getText().toString();

        commitButton.setVisibility(View.GONE);
        emailEditText.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);

        sendNoticeView.setVisibility(View.VISIBLE);
        // Link points to the webmail host of the entered address
        StringBuilder builder = new StringBuilder();
        builder.append("新密码设置链接已发送到您的邮箱").append("<p>\n");
        builder.append(email).append("请<strong><a href=").append("\"").append("http://")
                .append(!TextUtils.isEmpty(email) ? "mail." + email.split("@")[1] : null)
                .append("\"").append(">登录邮箱</a></strong>查收。</p>\n\n");
        builder.append("<br /><br /><br />").append("<p>我收不到邮件怎么办？</p>\n\n");
        builder.append("<p>请将service@support.example加入您的邮箱白名单中。</p>");

        sendNoticeView.setText(Html.fromHtml(builder.toString()));
        // Without LinkMovementMethod the anchor produced by Html.fromHtml would render but not
        // respond to taps.
        sendNoticeView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        // Only the commit button is registered with this listener.
        switch (view.getId()){
            case R.id.find_pwd_commit_btn:
                onCommitClick();
                break;
        }
    }

}

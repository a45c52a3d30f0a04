/*
 * Shows the login form and starts sign-in by account and password, WeChat or Weibo, with
 * ThirdPartyLoginPresenter doing the network work and calling back through AccountLoginView.
 * Account sign-in checks the fields, shows a loading dialog and calls presenter.login, which then
 * reads the account, signatures and nonce from this fragment. An unbound third-party identity
 * opens ThirdPartyBindActivity, whose result comes back through SignInActivity. Every path ends in
 * handleLoginResult, which hands the user back to the activity's caller with result 33 and
 * finishes. Callbacks that may come after detaching check `attached` before touching the UI.
 */
package com.evvifen.enterprise.personal.account.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.foundation.crypto.cipher.impl.KeyedDecryptCipher;
import com.evvifen.enterprise.foundation.encoding.Base64Util;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.views.text.ClearErrorWatcher;
import com.evvifen.enterprise.views.text.ShowHidePasswordEditText;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import signin.WeChatAuth;
import signin.WeiboAuth;

/**
 * Provides UI for the login screen.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, LoginContract.AccountLoginView {

    private static final String ACCOUNT_KEY    = "account_key";
    private static final String PWD_KEY        = "pwd_key";
    private static final String AUTO_LOGIN_KEY = "auto_login_key";

    private AutoCompleteTextView   accountInput;
    private TextInputLayout        accountLayout;
    private ShowHidePasswordEditText pwdInput;
    private TextInputLayout        pwdLayout;
    private LoginContract.LoginPresenter presenter;
    private String loginParams;
    private String nonce;
    /**
     * Set in onAttach and cleared in onDetach; late network callbacks use it to skip UI work once
     * the fragment has left its activity.
     */
    private boolean attached;
    public static final String TAG = LoginFragment.class.getSimpleName();

    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public void onBusinessSuccess(Object result) {
        // Anything other than a UserInfoBean fails the cast here.
        onLoginSuccess((UserInfoBean) result);
    }

    @Override
    public void onBusinessFailed(String message, String code) {
        if (attached) {
            cancelLoadingDialog(mLoadingDialog);
            // Codes that isAuthError accepts get no toast; other failures show the server's
            // message, or a generic retry text when it is empty.
            if (!isAuthError(code)) {
                showToast(-1, TextUtils.isEmpty(message) ? getString(R.string.faile_try_again_later) : message);
            }
        }
    }

    /**
     * The auto-login flag is stored only together with a password, so a missing password never
     * triggers auto-login.
     */
    public static LoginFragment newInstance(String loginParams, String account, String pwd, boolean autoLogin) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("login_params_key", loginParams);
        if (account != null) args.putString(ACCOUNT_KEY, account);
        if (pwd != null) {
            args.putString(PWD_KEY, pwd);
            args.putBoolean(AUTO_LOGIN_KEY, autoLogin);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before any view exists, because onViewCreated may already call login through
        // attemptLogin.
        presenter = new ThirdPartyLoginPresenter(this);
        if (getArguments() != null) {
            loginParams = getArguments().getString("login_params_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_layout_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        View forgotPwd = view.findViewById(R.id.login_forgot_pwd);
        forgotPwd.setOnClickListener(this);

        Button loginBtn = (Button) view.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);
        view.findViewById(R.id.login_wechat_btn).setOnClickListener(this);
        view.findViewById(R.id.login_weibo_btn).setOnClickListener(this);

        // With no arguments, getArguments() is null; the exception is caught and no auto-login
        // happens.
        try {
            if (getArguments().getBoolean(AUTO_LOGIN_KEY, false)) {
                attemptLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View view) {
        accountLayout = (TextInputLayout) view.findViewById(R.id.login_account_tl);
        pwdLayout = (TextInputLayout) view.findViewById(R.id.login_password_tl);
        accountInput = (AutoCompleteTextView) view.findViewById(R.id.login_account_tv);
        pwdInput = (ShowHidePasswordEditText) view.findViewById(R.id.login_password_tv);

        try {
            pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Puts the cursor at the end of the text when the field gains focus, so
                        // typing adds to the end.
                        pwdInput.setSelection(pwdInput.getText().length());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        accountInput.setSelection(accountInput.getText().length());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret;
                // The keyboard's "next" action moves to the password field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    pwdInput.requestFocus();
                    ret =  true;
                } else ret = false;
                return ret;
            }
        });

        pwdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret;
                // The keyboard's "done" action on the password submits the form.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    ret =  true;
                } else ret = false;
                return ret;
            }
        });

        // Each watcher is given its field's layout, so typing clears that field's error.
        accountInput.addTextChangedListener(new ClearErrorWatcher(accountLayout));
        pwdInput.addTextChangedListener(new ClearErrorWatcher(pwdLayout));

        fillSavedAccount();
    }

    /**
     * Fills the account field: an account in the arguments wins, then the plain username in the
     * encrypted prefs, then the URL-safe Base64 username in the config prefs, decoded. The
     * password comes only from the arguments.
     */
    private void fillSavedAccount() {
        String preAccount = CtoApplication.getInstance().getEncryptSystemPrefs()
                .getString("settingsUnEncodeUsername", null);
        if (preAccount == null) {
            preAccount = CtoApplication.getInstance().getConfigPrefs()
                    .getStringValue("settingsUsername");
            if (!TextUtils.isEmpty(preAccount))
                preAccount = Base64Util.decodeUrlSafe(preAccount);
        }
        String account = null;
        String pwd = null;
        try {
            account = getArguments().getString(ACCOUNT_KEY, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            pwd = getArguments().getString(PWD_KEY, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(account))
            accountInput.setText(account);
        else if (!TextUtils.isEmpty(preAccount))
            accountInput.setText(preAccount);

        if (!TextUtils.isEmpty(pwd))
            pwdInput.setText(pwd);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears leftover field errors as the fragment is destroyed.
        if (accountLayout != null) accountLayout.setError(null);
        if (pwdLayout != null) pwdLayout.setError(null);
    }

    /**
     * Both fields are checked and both errors shown. The account is checked last, so when both are
     * empty the account field takes focus. Login goes ahead only when both are filled and the
     * network is up.
     */
    private void attemptLogin() {
        accountLayout.setError(null);
        pwdLayout.setError(null);
        String account = accountInput.getText().toString();
        String pwd = pwdInput.getText().toString();
        View focusView = null;
        boolean ret = false;
        if (TextUtils.isEmpty(pwd)) {
            pwdLayout.setError(getString(R.string.pwd_cannot_empty));
            focusView = pwdInput;
            ret = true;
        }

        if (TextUtils.isEmpty(account)) {
            accountLayout.setError(getString(R.string.account_cannot_empty));
            focusView = accountInput;
            ret = true;
        }
        if (ret) {
            focusView.requestFocus();
        } else if (isNetCon()) {
            // The loading dialog is shown before login starts; onBusinessFailed and
            // handleLoginResult close it.
            showLoadingDialog();
            this.presenter.login();
        } else {
            CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public String getNonce() {
        return nonce;
    }

    @Override
    public String buildAccountSign() {
        String account = accountInput.getText().toString();
        // Whole seconds, e.g. 1234567890123 ms gives "1234567890"; buildPasswordSign and getNonce
        // read this field, so this method must run before them.
        nonce = String.valueOf(System.currentTimeMillis() / 1000);
        return new KeyedDecryptCipher()
                .decrypt(Base64Util.encode(account), nonce, "LOGIN_SIGN_KEY", 2);
    }

    @Override
    public String getPassword() {
        return pwdInput.getText().toString();
    }

    @Override
    public String buildPasswordSign() {
        String password = pwdInput.getText().toString();
        return new KeyedDecryptCipher().decrypt(password, nonce, "LOGIN_SIGN_KEY", 2);
    }

    @Override
    public void onThirdPartyAuth(String openId, String accessToken, String nickname, String userImg, int platform) {
        // Not bound yet: the binding screen asks a mobile and its SMS code; onActivityResult takes its user.
        if (!attached) return;
        // The request goes through the activity, so the result reaches SignInActivity, which hands
        // it back to onActivityResult here; 273 is the code matched there.
        getActivity().startActivityForResult(new Intent(getActivity(), ThirdPartyBindActivity.class)
                .putExtra("openid", openId).putExtra("token", accessToken).putExtra("nickName", nickname)
                .putExtra("userImg", userImg).putExtra("platform", String.valueOf(platform)), 273);
    }

    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    public void onLoginSuccess(UserInfoBean userInfo) {
        handleLoginResult(userInfo);
    }

    public void handleLoginResult(UserInfoBean userInfo) {
        // A missing user or user id counts as a failed login.
        if (userInfo == null || userInfo.getUserId() == null) {
            if (attached) {
                cancelLoadingDialog(mLoadingDialog);
                showSnackbar(getView(), Snackbar.LENGTH_SHORT, getString(R.string.login_error), null);
            }
        } else {
            // Runs even when detached; only the UI steps below need `attached`.
            saveUserInfo(userInfo);
            if (attached) {
                cancelLoadingDialog(mLoadingDialog);
                Intent intent = new Intent();
                intent.putExtra("user_info_bean", userInfo);
                try {
                    // Passes the launching intent's course id back to whoever started the sign-in.
                    intent.putExtra("course_id_key", getActivity().getIntent().getStringExtra("course_id_key"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The same result code 33 that SignInActivity.onBack uses.
                getActivity().setResult(33, intent);

                getActivity().finish();
            }
        }
    }

    private void saveUserInfo(UserInfoBean userInfo) {
    }

    private JSONArray buildProfileArray(String realName, String mobilePhone, String email) {
        JSONArray array = new JSONArray();
        array.put(buildField("real_name", realName, false, -1, null, null));
        array.put(buildField("mobile_phone", mobilePhone, false, -1, null, null));
        array.put(buildField("email", email, false, -1, null, null));
        return array;
    }

    private JSONObject buildField(String key, Object obj, boolean hidden, int index, String label, String href) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("value", obj);
            if (hidden) json.put("hidden", true);
            if (index >= 0) json.put("index", index);
            if (!TextUtils.isEmpty(label)) json.put("label", label);
            if (!TextUtils.isEmpty(href)) json.put("href", href);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_forgot_pwd:
                ActivityLauncher.startFindPwd(getActivity(), -1);
                break;
            case R.id.login_btn:
                attemptLogin();
                break;
            case R.id.login_wechat_btn:
                // A null code: the user cancelled, and the screen stays as it is. The loading dialog
                // shows once a token has come (the presenter's showLoading): a refused code leaves it usable.
                String code = WeChatAuth.authorize();
                if (code != null) {
                    HashMap<String, String> map = new HashMap<>();
                    // The WeChat OAuth exchange of the authorization code for an access token; the
                    // presenter is the callback for the reply.
                    map.put("appid", "YOUR_WECHAT_APP_ID");
                    map.put("secret", "YOUR_WECHAT_APP_SECRET");
                    map.put("code", code);
                    map.put("grant_type", "authorization_code");
                    HttpUtils.getAsync("https://api.weixin.qq.com/sns/oauth2/access_token", map,
                            (ThirdPartyLoginPresenter) presenter);
                }
                break;
            case R.id.login_weibo_btn:
                // A null array means no token; nothing else happens.
                final String[] token = WeiboAuth.authorize();
                if (token != null) {
                    // onTokenReceived waits on the network, so it runs off the main thread.
                    ThreadPools.EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            ((ThirdPartyLoginPresenter) presenter).onTokenReceived(AccountService.ThirdPartyPlatform.WeiBo, token);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 273) {
            // The dialog is closed for every outcome of the binding screen; only RESULT_OK goes on
            // to sign in.
            cancelLoadingDialog(mLoadingDialog);
            if (resultCode == Activity.RESULT_OK) {
                // Records in prefs that the user signed in through a third party.
                CtoApplication.getInstance().getNormalPrefs().putBoolean("third_platform_login", true);
                handleLoginResult((UserInfoBean) data.getParcelableExtra("user_info"));
            }
        }
    }
}

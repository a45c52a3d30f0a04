/*
 * Uses the same layout and checks as the bind-phone screen but calls the services itself instead
 * of going through a presenter. The send button asks SmsCodeRequest for a code; the commit button
 * builds a map of the intent's third-party fields plus the typed number and code. A loading dialog
 * covers each request, and both failure callbacks go through onFailed.
 */
package com.evvifen.enterprise.personal.account.thirdparty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.personal.account.SmsCodeRequest;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.ToolbarHelper;

import java.util.TreeMap;

/**
 * Binds a mobile to a third-party user the server does not know yet: the mobile and its SMS code, then
 * submitThirdPartyRegister with the third-party fields LoginFragment.onThirdPartyAuth put in the intent. On
 * success the caller gets RESULT_OK with the signed-in user under "user_info".
 */
public class ThirdPartyBindActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText vcodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        new ToolbarHelper((Toolbar) findViewById(R.id.toolbar_common), new ToolbarHelper.EmptyToolbarListener() {
            @Override
            public void onBack() {
                finish();
            }
        }).setTitle(R.string.bind_phone_text);
        phoneEdit = (EditText) findViewById(R.id.bind_phone_tv);
        vcodeEdit = (EditText) findViewById(R.id.common_vcode_tv);
        findViewById(R.id.send_vcode_btn).setOnClickListener(this);
        findViewById(R.id.bind_phone_commit_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read once, so the number that is checked is the same number that is sent.
        String phone = phoneEdit.getText().toString();
        if (!SystemUtils.isPhoneNumber(phone)) {
            phoneEdit.setError(getString(R.string.phone_format_error_notice));
        } else if (v.getId() == R.id.send_vcode_btn) {
            showLoading();
            new SmsCodeRequest().sendCode(phone, new Callbacks.Callback<String>() {
                @Override
                public void onSuccess(String result) {
                    dismissDialog(loadingDialog);
                    showToast(-1, getString(R.string.vcode_has_send));
                }

                @Override
                public void onFailure(String errMsg, String code) {
                    onFailed(errMsg);
                }
            });
        } else if (TextUtils.isEmpty(vcodeEdit.getText())) {
            vcodeEdit.setError(getString(R.string.vcode_cannot_empty));
        } else {
            showLoading();
            // TreeMap keeps the parameters in key order and accepts the null values that missing
            // extras produce.
            TreeMap<String, String> map = new TreeMap<>();
            for (String key : new String[]{"openid", "token", "nickName", "userImg", "platform"}) {
                // Each value is copied from the intent under the same key name; getStringExtra
                // gives null for a missing extra, and that null is stored.
                map.put(key, getIntent().getStringExtra(key));
            }
            map.put("mobile", phone);
            map.put("code", vcodeEdit.getText().toString());
            new AccountServiceImpl().submitThirdPartyRegister(map, new Callbacks.Callback<UserInfoBean>() {
                @Override
                public void onSuccess(UserInfoBean userInfo) {
                    dismissDialog(loadingDialog);
                    // UserInfoBean is Parcelable, which lets it go into the result intent.
                    setResult(RESULT_OK, new Intent().putExtra("user_info", userInfo));
                    finish();
                }

                @Override
                public void onFailure(String errMsg, String code) {
                    onFailed(errMsg);
                }
            });
        }
    }

    /**
     * The shared failure path closes the dialog before the toast and falls back to the try-again
     * text when errMsg is empty.
     */
    private void onFailed(String errMsg) {
        dismissDialog(loadingDialog);
        showToast(-1, TextUtils.isEmpty(errMsg) ? getString(R.string.faile_try_again_later) : errMsg);
    }
}

/*
 * Runs the bind-phone form: the user enters a number and an SMS code. requestVcode and bindPhone
 * take no arguments, so the presenter reads the form through this view's getters. Both buttons
 * first check the number's format, and the commit button also needs a nonempty code. Each request
 * opens a loading dialog that the matching callback dismisses.
 */
package com.evvifen.enterprise.personal.account.bindphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.ToolbarHelper;

/**
 * Binds a new mobile to the signed-in user with an SMS code. On success the caller gets RESULT_OK
 * with the bound number under BIND_PHONE_KEY.
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener,
        BindPhoneContract.BindPhoneView<String> {

    private BindPhoneContract.BindPhonePresenter presenter;
    private EditText phoneEdit;
    private EditText vcodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        // Created after setContentView, but the getters only read the views found below, and they
        // are called once a button is tapped.
        presenter = new BindPhonePresenterImpl(this);
        ToolbarHelper helper = new ToolbarHelper((Toolbar) findViewById(R.id.toolbar_common), new ToolbarHelper.EmptyToolbarListener() {
            @Override
            public void onBack() {
                finish();
            }
        });
        helper.setTitle(R.string.bind_phone_text);
        phoneEdit = (EditText) findViewById(R.id.bind_phone_tv);
        vcodeEdit = (EditText) findViewById(R.id.common_vcode_tv);
        findViewById(R.id.send_vcode_btn).setOnClickListener(this);
        findViewById(R.id.bind_phone_commit_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The format check comes first for both buttons, so an invalid number also blocks sending
        // a code.
        if (!SystemUtils.isPhoneNumber(getPhone())) {
            phoneEdit.setError(getString(R.string.phone_format_error_notice));
        } else if (v.getId() == R.id.send_vcode_btn) {
            showLoading();
            presenter.requestVcode();
        } else if (TextUtils.isEmpty(getVcode())) {
            vcodeEdit.setError(getString(R.string.vcode_cannot_empty));
        } else {
            showLoading();
            presenter.bindPhone();
        }
    }

    /** The signed-in user's current mobile, which bindMobile takes as the old one. */
    @Override
    public String getOldMobile() {
        return CtoApplication.getInstance().getUserInfo().getMobile();
    }

    @Override
    public String getPhone() {
        return phoneEdit.getText().toString();
    }

    @Override
    public String getNickname() {
        // A bind carries no nickname, so this returns null.
        return null;
    }

    @Override
    public int getBindType() {
        return ACTION_BIND;
    }

    @Override
    public String getVcode() {
        return vcodeEdit.getText().toString();
    }

    @Override
    public void onVcodeSent() {
        dismissDialog(loadingDialog);
        showToast(-1, getString(R.string.vcode_has_send));
    }

    @Override
    public void onBusinessSuccess(String data) {
        dismissDialog(loadingDialog);
        // getPhone reads the field again at this point. ProfileActivity reads the number under
        // BIND_PHONE_KEY and passes it to updateMobile.
        setResult(RESULT_OK, new Intent().putExtra(BIND_PHONE_KEY, getPhone()));
        finish();
    }

    @Override
    public void onBusinessFailed(String errMsg, String type) {
        dismissDialog(loadingDialog);
        // Uses the server's message when there is one, otherwise the app's try-again text.
        showToast(-1, TextUtils.isEmpty(errMsg) ? getString(R.string.faile_try_again_later) : errMsg);
    }
}

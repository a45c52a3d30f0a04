/*
 * Shows the profile and sends its taps to other screens, then feeds their results back to the
 * presenter. loadUserInfo runs on create and again through refreshView after any success, and the
 * presenter answers through the show methods. A picked avatar is copied to a cache file, and the
 * result code goes to onAvatarPicked, which reads the copy through getAvatarUri. A bound number
 * goes to updateMobile, and the presenter is released in onDestroy.
 */
package com.evvifen.enterprise.personal.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.personal.account.bindphone.BindPhoneActivity;
import com.evvifen.enterprise.personal.account.bindphone.BindPhoneContract;
import com.evvifen.enterprise.personal.account.set_pwd.SetPwdContract;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.views.ToolbarHelper;

import java.io.File;

/**
 * The signed-in user's profile, opened from the Settings header: avatar (tap to pick and upload a
 * new one), user name, email, mobile (tap to bind another) and change password.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener,
        ProfileContract.ProfileView {
    /**
     * Separate request codes let onActivityResult tell the launched screens apart;
     * REQUEST_CHANGE_PWD has no branch there.
     */
    private static final int REQUEST_PICK_AVATAR = 1;
    private static final int REQUEST_BIND_PHONE = 2;
    private static final int REQUEST_CHANGE_PWD = 3;

    private ProfileContract.ProfilePresenter presenter;
    private ImageView avatarView;
    private TextView userNameText;
    private TextView emailText;
    private TextView mobileText;
    /**
     * Replaced on each pick result; it is null when the pick returned no data, as after a cancel.
     */
    private Uri avatarUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        presenter = new ProfilePresenterImpl(this);
        initView();
        // initView must run first, so the show methods the presenter calls already have their
        // views.
        presenter.loadUserInfo();
    }

    @Override
    public void initView() {
        ToolbarHelper helper = new ToolbarHelper((Toolbar) findViewById(R.id.toolbar_common), new ToolbarHelper.EmptyToolbarListener() {
            @Override
            public void onBack() {
                finish();
            }
        });
        helper.setTitle(R.string.profile_text);
        avatarView = (ImageView) findViewById(R.id.profile_avatar_iv);
        userNameText = (TextView) findViewById(R.id.profile_user_name_tv);
        emailText = (TextView) findViewById(R.id.profile_email_tv);
        mobileText = (TextView) findViewById(R.id.profile_mobile_tv);
        avatarView.setOnClickListener(this);
        findViewById(R.id.profile_mobile_ll).setOnClickListener(this);
        findViewById(R.id.profile_change_pwd_ll).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_avatar_iv:
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PICK_AVATAR);
                break;
            case R.id.profile_mobile_ll:
                startActivityForResult(new Intent(this, BindPhoneActivity.class), REQUEST_BIND_PHONE);
                break;
            case R.id.profile_change_pwd_ll:
                // A password change needs no secure code, so null is passed; the tag selects the
                // change mode.
                ActivityLauncher.startSetPwd(this, REQUEST_CHANGE_PWD, null, SetPwdContract.SetPwdView.TAG_CHANGE_PWD);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_AVATAR) {
            // The presenter gets the result code even when avatarUri is null, such as
            // RESULT_CANCELED after a back press.
            avatarUri = data == null || data.getData() == null ? null : capture(data.getData());
            presenter.onAvatarPicked(resultCode);
        } else if (requestCode == REQUEST_BIND_PHONE && data != null) {
            presenter.updateMobile(data.getStringExtra(BindPhoneContract.BindPhoneView.BIND_PHONE_KEY));
        }
    }

    /**
     * The picked picture (a gallery content uri) copied onto the capture FileProvider's uri of the
     * avatar file in the cache folder, which uploadAvatar reads.
     */
    private Uri capture(Uri picked) {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri avatar = FileProvider.getUriForFile(this, "com.evvifen.enterprise.capture.fileprovider",
                new File(getCacheDir(), "avatar.jpg"));
        // Every pick overwrites the same avatar.jpg, so only the latest picture is kept.
        FileUtils.copyUriContent(this, picked, avatar);
        return avatar;
    }

    @Override
    public void showMobile(String mobile) {
        mobileText.setText(mobile);
    }

    @Override
    public void showAvatar(String imgUrl) {
        // The default avatar drawable is shown until the image loads; dontAnimate turns off the
        // crossfade.
        Glide.with(this).load(imgUrl).placeholder(R.drawable.ic_personal_default_66dp).dontAnimate().into(avatarView);
    }

    @Override
    public void showUserName(String userName) {
        userNameText.setText(userName);
    }

    @Override
    public void hideUploading() {
        dismissDialog(loadingDialog);
    }

    @Override
    public void showUploading() {
        showLoading();
    }

    @Override
    public Uri getAvatarUri() {
        return avatarUri;
    }

    @Override
    public void showEmail(String email) {
        emailText.setText(email);
    }

    @Override
    public void showMessage(String message) {
        showToast(-1, message);
    }

    @Override
    public void refreshView() {
        presenter.loadUserInfo();
    }

    @Override
    public void onBusinessSuccess(Object data) {
        // Any success reloads the user, so the fields shown follow what the presenter now holds.
        refreshView();
    }

    @Override
    public void onBusinessFailed(String errMsg, String type) {
        showToast(-1, TextUtils.isEmpty(errMsg) ? getString(R.string.faile_try_again_later) : errMsg);
    }
}

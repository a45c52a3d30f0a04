/*
 * Shows the signed-in user's profile from the application's cached UserInfoBean and uploads a
 * newly picked avatar. The upload runs on a thread-pool thread, and a ProfileHandler carries
 * start, failure and success messages back to the thread that created it, where they reach the
 * view. A successful upload also writes the new avatar URL into the cached user, which the success
 * message then reads back. release drops any messages still queued.
 */
package com.evvifen.enterprise.personal.profile;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.UserInfoBean;

import java.lang.ref.WeakReference;

class ProfilePresenterImpl implements ProfileContract.ProfilePresenter {

    private final ProfileContract.ProfileView view;
    private final AccountService accountService;

    private ProfileHandler handler;

    ProfilePresenterImpl(ProfileContract.ProfileView view) {
        this.view = view;
        accountService = new AccountServiceImpl();
    }

    @Override
    public void loadUserInfo() {
        try {
            UserInfoBean userInfoBean = CtoApplication
                    .getInstance()
                    .getUserInfo();
            if (userInfoBean != null) {
                view.showAvatar(userInfoBean.getAvater());
                String nickname = userInfoBean.getUserName();
                view.showUserName(nickname);
                view.showEmail(userInfoBean.getEmail());
                view.showMobile(userInfoBean.getMobile());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateMobile(String phone) {
        try {
            // An empty number is ignored. Otherwise the cached user is changed in place, so later
            // reads of it see the new mobile.
            if (!TextUtils.isEmpty(phone)) {
                UserInfoBean userInfoBean = CtoApplication
                        .getInstance()
                        .getUserInfo();
                if (userInfoBean != null) {
                    userInfoBean.setMobile(phone);
                }
                view.showMobile(phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAvatarPicked(int resultCode) {
        // Runs only after a successful pick with a URI present.
        if (Activity.RESULT_OK == resultCode
                && view.getAvatarUri() != null) {
            // A no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one; each pick replaces the previous handler, and release
            // reaches only the latest one.
            handler = new ProfileHandler(this);
            // The last path segment is sent as the file name, e.g. "/images/a.jpg" gives "a.jpg".
            final String[] path = view.getAvatarUri().getEncodedPath().split("/");
            ThreadPools.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Sent from the worker thread; the handler shows progress on its own thread.
                    handler.sendMessage(handler.obtainMessage(ProfileHandler.MSG_UPLOAD_START));
                    accountService.uploadAvatar(
                            CtoApplication.getInstance().getClientId(),
                            path[path.length - 1],
                            view.getAvatarUri(),
                            new Callbacks.Callback<Object>() {
                                @Override
                                public void onFailure(String message, String code) {
                                    handler.sendMessage(handler.obtainMessage(ProfileHandler.MSG_UPLOAD_FAILED, message));
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    try {
                                        // Only a String result is stored as the new avatar URL;
                                        // the success message is sent either way.
                                        if (result != null && result instanceof String) {
                                            CtoApplication.getInstance().getUserInfo().setAvater((String) result);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    handler.sendMessage(handler.obtainMessage(ProfileHandler.MSG_UPLOAD_SUCCESS, result));
                                }
                            });
                }
            });
        }
    }

    @Override
    public void release() {
        // Passing null removes every pending message and callback on this handler.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the presenter only weakly, so queued messages do not keep it alive; each case checks
     * that it still exists.
     */
    private static class ProfileHandler extends Handler {

        private final WeakReference<ProfilePresenterImpl> presenterRef;

        final static int MSG_UPLOAD_START = 1;
        final static int MSG_UPLOAD_FAILED = 2;
        final static int MSG_UPLOAD_SUCCESS = 3;

        public ProfileHandler(ProfilePresenterImpl presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case MSG_UPLOAD_START:
                        if (presenterRef.get() != null) {
                            presenterRef.get().view.showUploading();
                        }
                        break;
                    case MSG_UPLOAD_FAILED:
                        if (presenterRef.get() != null) {
                            presenterRef.get().view.hideUploading();
                            // The failure message travels in msg.obj; no code is passed.
                            presenterRef.get().view.onBusinessFailed((String) msg.obj, null);
                        }
                        break;
                    case MSG_UPLOAD_SUCCESS:
                        if (presenterRef.get() != null) {
                            presenterRef.get().view.hideUploading();
                            //time stamp
                            CtoApplication.getInstance()
                                    .getEncryptSystemPrefs()
                                    .putString("user_head_signature", String.valueOf(System.currentTimeMillis()));
                            // Reads the avatar from the cached user, which the upload callback
                            // updated, not from msg.obj.
                            presenterRef.get().view.showAvatar(CtoApplication.getInstance()
                                        .getUserInfo().getAvater());
                            presenterRef.get().view.showMessage(CtoApplication.getInstance().getString(R.string.modify_success));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

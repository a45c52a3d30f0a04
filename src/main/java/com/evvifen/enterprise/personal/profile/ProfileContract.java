/*
 * Declares the profile presenter and the view it fills: the presenter loads cached user data,
 * handles a picked avatar and a new mobile, and the view shows fields, upload progress and
 * messages. release lets the view drop pending work when it goes away.
 */
package com.evvifen.enterprise.personal.profile;

import android.net.Uri;

import com.evvifen.enterprise.BusinessCallback;

public interface ProfileContract {

    interface ProfilePresenter {
        void loadUserInfo();
        void onAvatarPicked(int resultCode);
        /**
         * Called when the view goes away, so no queued upload message reaches it afterwards.
         */
        void release();
        void updateMobile(String phone);
    }

    interface ProfileView extends BusinessCallback {
        void showMobile(String mobile);
        void showAvatar(String imgUrl);
        void showUserName(String userName);
        void hideUploading();
        void showUploading();

        Uri getAvatarUri();

        void showEmail(String email);
        void showMessage(String message);

        void refreshView();

        void initView();
    }
}

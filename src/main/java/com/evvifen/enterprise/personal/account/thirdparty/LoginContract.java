/*
 * Declares the pieces of the login screen: a presenter with one login entry point, a view for
 * third-party sign-in, a view for account-and-password sign-in, and a start/finish/error callback.
 * The account view builds the signed fields that the presenter sends and gets the result through
 * BusinessCallback.
 */
package com.evvifen.enterprise.personal.account.thirdparty;

import android.app.Activity;

import com.evvifen.enterprise.BusinessCallback;

interface LoginContract {
    interface LoginPresenter {
        void login();
    }

    interface ThirdPartyLoginView<T> extends BusinessCallback<T> {

        void onLoginStart();

        String getOpenId();

        String getAccessToken();

        String getNickname();

        String onLoginCancelled();

        String getPlatform();

        int getErrorCode();

        String getAvatarUrl();

        String getGender();

        String getCountry();

        String getCity();

        int getStatus();
    }

    /**
     * LoginFragment implements this; buildAccountSign sets the nonce that getNonce and
     * buildPasswordSign use, so it must run first.
     */
    interface AccountLoginView<T> extends BusinessCallback<T> {
        String getNonce();

        /**
         * Called when a third-party identity is not yet bound to an account.
         */
        void onThirdPartyAuth(String openId, String accessToken, String nickname, String userImg, int platform);

        String buildAccountSign();

        String getPassword();

        String buildPasswordSign();

        void showLoading();

        Activity getHostActivity();

    }

    interface LoginCallback {
        void onStart();

        void onFinish();

        void onError();
    }
}

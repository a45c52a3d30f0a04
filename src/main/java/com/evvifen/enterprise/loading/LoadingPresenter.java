/*
 * Carries out the splash screen's network work and reports back through the View it is created
 * with. requestAppKey runs AppKeyLoader and calls goNextPage on success, on failure and on a
 * thrown exception, reporting the launch time first on success. startLaunch rebuilds the stored
 * credentials and logs in, falling back to restoring the saved user locally. reportStartup fetches
 * an ad description and calls either showAd or jumpToMain.
 */
package com.evvifen.enterprise.loading;

import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;
import com.evvifen.enterprise.foundation.encoding.Base64Util;
import com.evvifen.enterprise.foundation.crypto.cipher.impl.KeyedDecryptCipher;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;

import java.util.TreeMap;

import org.json.JSONObject;

class LoadingPresenter implements LoadingContract.Presenter {

    private final LoadingContract.View view;
    private final AccountService userService;

    LoadingPresenter(LoadingContract.View view) {
        this.view = view;
        userService = new AccountServiceImpl();
    }

    @Override
    public void startLaunch() {
        String username = null, password = null;
        // Seconds since the epoch as text; 1234567890123 ms gives "1234567890". The same value
        // feeds both cipher calls and the login request.
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        try {
            // Credentials are looked up in the encrypted preferences first; a missing value falls
            // back to the config preferences.
            username = CtoApplication.getInstance().getEncryptSystemPrefs()
                    .getString("settingsUsername",
                            null);
            password = CtoApplication.getInstance().getEncryptSystemPrefs()
                    .getString("settingsPassword",
                            null);

            CipherStrategy cicher = new KeyedDecryptCipher();

            if (username == null) {
                username = CtoApplication.getInstance().getConfigPrefs()
                        .getStringValue("settingsUsername");
                if (!TextUtils.isEmpty(username)) {
                    // Values taken from the config preferences are URL-safe Base64 decoded before
                    // the shared steps below.
                    username = Base64Util.decodeUrlSafe(username);
                }
            }
            if (password == null) {
                password = CtoApplication.getInstance().getConfigPrefs()
                        .getStringValue("settingsPassword");
                if (!TextUtils.isEmpty(password)) {
                    password = Base64Util.decodeUrlSafe(password);
                }
            }

            // Only the username is Base64-encoded before the cipher call; the password goes in as
            // it is. If any step throws, both values keep whatever stage they had reached and
            // still go to the check below.
            username = Base64Util.encode(username);
            username = cicher.decrypt(
                    username, timestamp, "LOGIN_SIGN_KEY",
                    2);
            password = cicher.decrypt(
                    password, timestamp, "LOGIN_SIGN_KEY",
                    2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty username or password, or a password of "-1", skips the network login and
        // restores the user from local data.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || "-1".equals(password)) {
            loadLocalUser(username, password);
        } else {
            final String savedUsername = username, savedPassword = password;
            userService.login(username, password, null, timestamp, true, new Callbacks.Callback<UserInfoBean>() {
                @Override
                public void onSuccess(UserInfoBean userInfoBean) {

                }

                @Override
                public void onFailure(String code, String reason) {
                    // A failed login still restores the locally saved user, using the processed
                    // credentials captured above.
                    loadLocalUser(savedUsername, savedPassword);
                }
            });
        }


    }

    @Override
    public void requestAppKey() {
        // Both callbacks end in goNextPage, so navigation continues whether or not the key was
        // obtained. reportLaunchTime is wrapped in a try block so its failure cannot stop
        // navigation.
        AppKeyLoader appKeyLoader = new AppKeyLoader(new AppKeyLoader.Callback() {
            @Override
            public void onKeySuccess(String key, int timestamp) {
                try {
                    view.reportLaunchTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                view.goNextPage();
            }

            @Override
            public void onFailure() {
                view.goNextPage();
            }
        });
        try {
            appKeyLoader.requestAppKey();
        } catch (Exception e) {
            // Exceptions thrown before the request is sent, such as while building its parameters,
            // also move on to goNextPage.
            e.printStackTrace();
            view.goNextPage();
        }
    }

    @Override
    public void reportStartup(String width, String height) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "index");
        params.put("m", "startup");
        params.put("width", width);
        params.put("height", height);
        params.put("devices", "Android");
        HttpUtils.getAsync("https://app-api.example/api/app.php", HttpUtils.addCommonParams(params),
                new JsonResultCallback(new JsonResultHandler.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject object, String message) {
                        try {
                            // An isExist value other than "1" ends the ad flow; a missing isExist
                            // does not.
                            if (object.has("isExist")) {
                                String isExist = object.getString("isExist");
                                if (!"1".equals(isExist)) {
                                    view.jumpToMain();
                                    return;
                                }
                            }

                            // A missing ad object, and below a missing imgUrl, also go straight to
                            // the main screen.
                            if (!object.has("ad")) {
                                view.jumpToMain();
                                return;
                            }

                            JSONObject ad = object.getJSONObject("ad");
                            if (!ad.has("imgUrl")) {
                                view.jumpToMain();
                                return;
                            }

                            String imgUrl = ad.getString("imgUrl");
                            String jumpUrl = null;
                            if (ad.has("jumpUrl")) {
                                jumpUrl = ad.getString("jumpUrl");
                            }
                            // Defaults to "3000" when absent, and a value such as "5000" becomes
                            // 5000 ms. A non-numeric value makes parseInt throw, and the catch
                            // opens the main screen instead. showAd replaces values of 0 or below
                            // with 3000.
                            String adPeriod = "3000";
                            if (ad.has("adPeriod")) {
                                adPeriod = ad.getString("adPeriod");
                            }
                            view.showAd(imgUrl, jumpUrl, Integer.parseInt(adPeriod));
                        } catch (Exception e) {
                            e.printStackTrace();
                            view.jumpToMain();
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String message) {
                        view.jumpToMain();
                    }
                }));
    }

    private void loadLocalUser(String username, String password) {
        String binder = CtoApplication.getInstance().getEncryptSystemPrefs()
                .getString("info", null);
        // As with the credentials, the encrypted preferences take precedence and the config
        // preferences are the fallback.
        if (binder == null) {
            binder = CtoApplication.getInstance().getConfigPrefs().getStringValue("info");
        }
        // The user is restored only when username, password and the saved info string all pass
        // isValidString; otherwise nothing changes.
        boolean isValidUserData = SystemUtils.isValidString(username)
                && SystemUtils.isValidString(password)
                && SystemUtils.isValidString(binder);
        if (isValidUserData) {
            Gson gson = new Gson();
            // The saved info is parsed as JSON into UserInfoBean. Once it is set as the app's
            // user, its id becomes the client id and the logged-in flag is set.
            UserInfoBean bean = gson.fromJson(binder, UserInfoBean.class);
            CtoApplication.getInstance().setUserInfo(bean);
            try {
                CtoApplication.getInstance().setClientId(bean.getUserId());
                CtoApplication.getInstance().getNormalPrefs().setLoggedIn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Drives account login and third-party login for the login view. login forwards the view's signs,
 * password and nonce to AccountService and relays the result. onTokenReceived, inherited from
 * WeChatTokenCallback, fetches the third-party user and turns the JSON reply into a Message.
 * LoginHandler then delivers that message to the view on the handler's thread. Message codes tie
 * the two sides together: -2 shows loading, -1 reports failure, 1 passes the local third-party
 * details to onThirdPartyAuth, and 2 reports a saved user as success.
 */
package com.evvifen.enterprise.personal.account.thirdparty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.UserInfoBean;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class ThirdPartyLoginPresenter extends WeChatTokenCallback implements LoginContract.LoginPresenter {

	private final LoginContract.AccountLoginView<UserInfoBean> view;

	private final AccountService loginService;

	/**
	 * Created at field initialisation, so it is bound to the looper of the thread that constructs
	 * the presenter.
	 */
	private final LoginHandler handler = new LoginHandler(this);

	ThirdPartyLoginPresenter(
			LoginContract.AccountLoginView<UserInfoBean> view) {
		this.view = view;
		loginService = new AccountServiceImpl();
	}

	@Override
	public void login() {
		// Runs the account login with the view's signs, password and nonce. Both outcomes are
		// passed to the view unchanged.
		loginService.login(view.buildAccountSign(), view.buildPasswordSign(),
				view.getPassword(), view.getNonce(), false,
				new Callbacks.Callback<UserInfoBean>() {
					@Override
					public void onSuccess(UserInfoBean result) {
						view.onBusinessSuccess(result);
					}

					@Override
					public void onFailure(String errorMsg,
												 String errorDetail) {
						view.onBusinessFailed(errorMsg, errorDetail);
					}
				});
	}

	@Override
	protected void onTokenReceived(AccountService.ThirdPartyPlatform platform,
									   String... args) {
		// Loading is shown first. The fetch then runs on the calling thread, and any JSON or I/O
		// error becomes message -1.
		handler.sendMessage(handler.obtainMessage(-2));
		try {
			handleLoginResponse(loginService.fetchThirdPartyUser(platform, args));
		} catch (JSONException | IOException e) {
			handler.sendMessage(handler.obtainMessage(-1));
		}
	}

	/**
	 * "success" of "1" sends message 1 with the local nickname, image, token, openid and platform.
	 * "0" saves the "result" object as user info and sends message 2 carrying it. Any other value,
	 * or a null response, sends -1. A missing key throws JSONException, which onTokenReceived
	 * turns into -1.
	 */
	private void handleLoginResponse(JSONObject response)
			throws JSONException, IOException {
		if (response != null) {
			String success = response.getString("success");
			Message message;
			Bundle bundle = new Bundle();

			if ("1".equals(success)) {
				message = handler.obtainMessage(1);

				bundle.putString("nickName",
						response.getString("localNickName"));
				bundle.putString("imgUrl", response.getString("localUserImg"));
				bundle.putString("token", response.getString("localToken"));
				bundle.putString("openid", response.getString("localOpenid"));
				bundle.putInt("platform", response.getInt("localPlatform"));

				message.setData(bundle);
			} else if ("0".equals(success)) {
				message = handler.obtainMessage(2);

				bundle.putParcelable("user_info",
						loginService.saveUserInfo(response.getJSONObject("result")));

				message.setData(bundle);
			} else {
				message = handler.obtainMessage(-1);
			}

			handler.sendMessage(message);
		} else {
			handler.sendMessage(handler.obtainMessage(-1));
		}
	}

	/**
	 * Holds the presenter weakly, so every case skips the view when the presenter has been
	 * collected.
	 */
	private static class LoginHandler extends Handler {

		private final WeakReference<ThirdPartyLoginPresenter> presenter;

		private LoginHandler(ThirdPartyLoginPresenter presenter) {
			this.presenter = new WeakReference<>(presenter);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ThirdPartyLoginPresenter target = presenter.get();
			switch (msg.what) {
				case -2:
					if (target != null) {
						target.view.showLoading();
					}
					break;
				case -1:
					if (target != null) {
						target.view.onBusinessFailed(null, null);
					}
					break;
				case 1:
					Bundle data = msg.getData();
					if (target != null) {
						target.view.onThirdPartyAuth(data.getString("openid"),
								data.getString("token"), data.getString("nickName"), data.getString("imgUrl"),
								data.getInt("platform"));
					}
					break;
				case 2:
					// The third-party login flag is stored even when the presenter has been
					// collected, before the target check.
					CtoApplication.getInstance().getNormalPrefs().putBoolean("third_platform_login", true);
					if (target != null) {
						target.view.onBusinessSuccess(msg.getData().getParcelable("user_info"));
					}
					break;
			}
		}
	}
}

/*
 * Reads the form values from the view at call time and passes them to AccountService for
 * registration, or to SmsCodeRequest for a code. Each callback outcome goes back to the view's
 * success, failure or code-sent method.
 */
package com.evvifen.enterprise.personal.account.register;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.account.SmsCodeRequest;

public class RegisterPresenterImpl implements RegisterContract.RegisterPresenter {

	private final RegisterContract.RegisterView<Object> view;

	private final AccountService accountService;

	private final SmsCodeRequest smsCodeRequest;

	public RegisterPresenterImpl(RegisterContract.RegisterView<Object> view) {
		this.view = view;
		accountService = new AccountServiceImpl();
		smsCodeRequest = new SmsCodeRequest();
	}

	@Override
	public void submit() {
		// The phone value is passed as both of the first two arguments. Name, password, code and
		// account type follow in order.
		accountService.register(view.getPhone(), view.getPhone(), view.getName(), view.getPassword(),
				view.getVcode(), view.getAccountType(),
				new Callbacks.Callback<Object>() {
					@Override
					public void onFailure(String errorMsg, String errorDetail) {
						view.onBusinessFailed(errorMsg, errorDetail);
					}

					@Override
					public void onSuccess(Object result) {
						view.onBusinessSuccess(result);
					}
				});
	}

	@Override
	public void sendVcode() {
		String accountType = view.getAccountType();

		// Codes are sent only for the "mobile" account type. For any other type nothing is sent
		// and the view receives no callback.
		if ("mobile".equals(accountType)) {
			smsCodeRequest.sendCode(view.getPhone(), new Callbacks.Callback<String>() {
				@Override
				public void onSuccess(String result) {
					view.onVcodeSent();
				}

				@Override
				public void onFailure(String errorMsg, String errorDetail) {
					view.onBusinessFailed(errorMsg, errorDetail);
				}
			});
		}
	}
}

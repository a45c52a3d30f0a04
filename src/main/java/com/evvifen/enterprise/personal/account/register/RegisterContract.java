/*
 * Contract pairing the registration screen with its presenter: the presenter reads form values
 * from the view and reports outcomes back to it.
 */
package com.evvifen.enterprise.personal.account.register;

import com.evvifen.enterprise.BusinessCallback;

public interface RegisterContract {

	interface RegisterView<T> extends BusinessCallback<T> {

		String getPhone();

		String getName();

		String getPassword();

		String getAccountType();

		String getVcode();

		void onVcodeSent();
	}

	interface RegisterPresenter {
		void submit();

		void sendVcode();
	}
}

/*
 * Connects the bind-phone view to the account service and the SMS code request. requestVcode asks
 * for a code for the view's phone, and once the view has the code, bindPhone sends the old mobile,
 * new phone, client id and code. Both calls report failure through onBusinessFailed; success goes
 * to onVcodeSent or onBusinessSuccess.
 */
package com.evvifen.enterprise.personal.account.bindphone;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.account.SmsCodeRequest;

/**
 * Reads the old mobile, phone and code from the view when each call runs, and reports the outcome
 * back to the view.
 */
class BindPhonePresenterImpl implements BindPhoneContract.BindPhonePresenter {

    private final BindPhoneContract.BindPhoneView<String> view;
    private final AccountService accountService;
    private final SmsCodeRequest smsCodeRequest;

    BindPhonePresenterImpl(BindPhoneContract.BindPhoneView<String> view) {
        this.view = view;
        accountService = new AccountServiceImpl();
        smsCodeRequest = new SmsCodeRequest();
    }

    @Override
    public void bindPhone() {
        // The view's values are read now, not cached, so edits made between calls are used.
        accountService.bindMobile(view.getOldMobile(), view.getPhone(),
                CtoApplication.getInstance().getClientId(),
                view.getVcode(),
                new Callbacks.Callback<String>() {
                    @Override
                    public void onFailure(String message, String code) {
                        view.onBusinessFailed(message, code);
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The service's result string is dropped; the view learns only that
                        // binding worked.
                        view.onBusinessSuccess(null);
                    }
                });
    }

    @Override
    public void requestVcode() {
        // sendCode marks the phone @NonNull, so the view must return a number here.
        smsCodeRequest.sendCode(view.getPhone(), new Callbacks.Callback<String>() {
            @Override
            public void onFailure(String message, String code) {
                view.onBusinessFailed(message, code);
            }

            @Override
            public void onSuccess(String result) {
                view.onVcodeSent();
            }
        });
    }

}

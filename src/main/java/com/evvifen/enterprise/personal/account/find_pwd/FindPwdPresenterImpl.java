/*
 * Connects a password-recovery view to the backend. It reads input through the view's getters at
 * call time and sends each outcome back to the same view. requestVcode sends an SMS code to the
 * view's phone number. submit passes the account type, email, phone and code to the account
 * service. A failure on either path goes to onBusinessFailed.
 */
package com.evvifen.enterprise.personal.account.find_pwd;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.account.SmsCodeRequest;

public class FindPwdPresenterImpl implements FindPwdContract.FindPwdPresenter {

    private final FindPwdContract.FindPwdView view;

    private final AccountService accountService;
    private final SmsCodeRequest smsCodeRequest;

    public FindPwdPresenterImpl(FindPwdContract.FindPwdView view){
        this.view = view;

        this.accountService = new AccountServiceImpl();
        // Each presenter builds its own service and SMS request objects here.
        this.smsCodeRequest = new SmsCodeRequest();
    }

    @Override
    public void requestVcode() {
        smsCodeRequest.sendCode(view.getPhone(), new Callbacks.Callback<String>() {
            @Override
            public void onSuccess(String result) {
                view.onSendSuccess();
            }

            @Override
            public void onFailure(String message, String code) {
                view.onBusinessFailed(message, code);
            }
        });
    }

    @Override
    public void submit() {
        accountService.findPassword(
                view.getAccountType(),
                view.getEmail(),
                view.getPhone(),
                view.getVcode(),
                new Callbacks.Callback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Both branches pass the result through as it is, so the view gets null
                        // when the service succeeds without a message.
                        if(result != null){
                            view.showResetSent(result);
                        }else{
                            view.showResetSent(null);
                        }
                    }

                    @Override
                    public void onFailure(String message, String code) {
                        view.onBusinessFailed(message, code);
                    }
                });
    }
}

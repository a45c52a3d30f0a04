/*
 * Sends a password reset or change request for the view's current input, choosing the call by the
 * view's start tag and reading every value from the view at the moment submit runs. A new callback
 * is built on each submit, and it relays failure and success to the view's business callbacks.
 */
package com.evvifen.enterprise.personal.account.set_pwd;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;

public class SetPwdPresenterImpl implements SetPwdContract.SetPwdPresenter {

    private final SetPwdContract.SetPwdView<Object> view;
    private final AccountService passwordService;

    public SetPwdPresenterImpl(SetPwdContract.SetPwdView<Object> view) {
        this.view = view;
        passwordService = new AccountServiceImpl();
    }

    @Override
    public void submit() {
        Callbacks.Callback<Object> callback = new Callbacks.Callback<Object>() {
            @Override
            public void onFailure(String message, String errorCode) {
                view.onBusinessFailed(message, errorCode);
            }

            @Override
            public void onSuccess(Object t) {
                view.onBusinessSuccess(t);
            }
        };
        // Reset sends both new entries plus the view's secure code.
        if (view.getStartTag() == SetPwdContract.SetPwdView.TAG_RESET_PWD) {
            passwordService.resetPassword(view.getFirstPwd(), view.getRepeatPwd(), view.getSecureCode(), callback);
        } else {
            // Change mode uses the user name stored on the application instance, along with the
            // old password and both new entries.
            passwordService.updatePassword(CtoApplication.getInstance().getUserInfo().getUserName(),
                    view.getOriginPwd(), view.getFirstPwd(), view.getRepeatPwd(), callback);
        }
    }

}

/*
 * Pairs the password screen's view, which exposes the mode and field values and receives business
 * results, with a presenter that only needs submit.
 */
package com.evvifen.enterprise.personal.account.set_pwd;

import com.evvifen.enterprise.BusinessCallback;

public interface SetPwdContract {
    interface SetPwdPresenter {
        void submit();
    }

    interface SetPwdView<T> extends BusinessCallback<T> {
        /**
         * Equal to TAG_RESET_PWD, so an absent start tag means reset mode.
         */
        int TAG_DEFAULT = 1;
        int TAG_RESET_PWD = 1;
        int TAG_CHANGE_PWD = 2;
        String START_TAG_KEY = "start_tag";
        String SECURE_CODE_KEY = "secure_code";
        String RESULT_KEY = "RESULT_KEY";
        int getStartTag();
        String getOriginPwd();
        String getFirstPwd();
        String getRepeatPwd();
        String getSecureCode();
    }
}

/*
 * Declares the bind-phone presenter and the view it drives; the view supplies the numbers, code
 * and bind type the presenter reads, and gets the outcome through BusinessCallback.
 */
package com.evvifen.enterprise.personal.account.bindphone;

import com.evvifen.enterprise.BusinessCallback;

public interface BindPhoneContract {

    interface BindPhonePresenter {
        void bindPhone();
        void requestVcode();
    }

    interface BindPhoneView<T> extends BusinessCallback<T> {
        int ACTION_BIND = 1;
        /**
         * Single-bit values, 1 and 2.
         */
        int ACTION_UNBIND = 1 << 1;
        String BIND_PHONE_KEY = "bind_phone_bumber";

        String getOldMobile();
        String getPhone();
        String getNickname();
        int getBindType();
        String getVcode();
        void onVcodeSent();
    }
}

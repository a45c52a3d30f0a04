package com.evvifen.enterprise.personal.account.find_pwd;

import com.evvifen.enterprise.BusinessCallback;

interface FindPwdContract {

    /**
     * This presents the connection of mobile
     * or email with server.
     */
    interface FindPwdPresenter{
        /**
         * Asks the server to text a code to the view's phone. Only the phone tab calls this.
         */
        void requestVcode();

        /**
         * Submits the entered data to reset the password.
         */
        void submit();

    }

    /**
     * Each view fills only the fields of its own account type and returns null for the rest.
     */
    interface FindPwdView<T> extends BusinessCallback<T>{
        String TYPE_VCODE = "type_vcode";
        String TYPE_COMMIT = "type_commit";

        String getAccountType();
        String getPhone();
        String getEmail();
        String getVcode();

        void onSendSuccess();

        void showResetSent(String message);
    }
}

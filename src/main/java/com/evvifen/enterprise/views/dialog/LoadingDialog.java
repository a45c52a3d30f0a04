/*
 * Plain Dialog in the app's dialog style that inflates dialog_loading and puts the given text into
 * its tv_content view. It is non-cancelable unless built with canceled true, and both the flag and
 * the text are applied in onCreate, which runs on first show.
 */
package com.evvifen.enterprise.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.evvifen.enterprise.R;

public class LoadingDialog extends Dialog {

    public Context context;

    public String message;

    private boolean cancelable = false;

    public LoadingDialog(Context context, String content) {
        super(context, R.style.dialog);
        this.context = context;
        this.message = content;

    }

    public LoadingDialog(Context context, String content, boolean canceled) {
        super(context, R.style.dialog);
        this.context = context;
        this.message = content;
        this.cancelable = canceled;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCancelable(cancelable);

        TextView content = (TextView) findViewById(R.id.tv_content);
        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            content.setText(message);
        }

    }

    @Override
    public void onBackPressed() {
        // The explicit cancel closes the dialog on back even when it was created non-cancelable.
        super.onBackPressed();
        cancel();
    }
}

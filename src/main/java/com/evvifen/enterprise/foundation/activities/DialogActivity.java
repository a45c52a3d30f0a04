/*
 * Builds a dialog-styled screen from dialog_layout whose title, message, button labels and
 * visibilities all come from abstract hooks that a subclass supplies. Both button clicks go
 * through one onClick, which routes them to onCancelClicked or onConfirmClicked. The hooks are
 * read once in onCreate, so later changes to their return values do not reach the views.
 */
package com.evvifen.enterprise.foundation.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import com.evvifen.enterprise.R;

/**
 * Activity shown in dialog style with a title, a message and cancel/confirm buttons
 */
public abstract class DialogActivity extends Activity implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private AppCompatButton cancelButton;
    private AppCompatButton confirmButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);

        titleView = (TextView) findViewById(R.id.dialog_activity_title_tv);
        // A null title or message leaves whatever text the layout already holds. Each getter is
        // called twice here, once for the check and once for the text.
        if (null != getTitleText()) {
            titleView.setText(getTitleText());
        }
        // GONE rather than INVISIBLE, so a hidden title takes no space in the layout.
        titleView.setVisibility(isTitleVisible() ? View.VISIBLE : View.GONE);
        messageView = (TextView) findViewById(R.id.dialog_activity_msg_tv);
        if (null != getMessageText()) {
            messageView.setText(getMessageText());
        }

        cancelButton = (AppCompatButton) findViewById(R.id.dialog_activity_cancel_btn);
        cancelButton.setVisibility(isCancelVisible() ? View.VISIBLE : View.GONE);
        // Button labels are set whether or not the button is visible, unlike the null-checked
        // title and message.
        cancelButton.setText(getCancelText());
        confirmButton = (AppCompatButton) findViewById(R.id.dialog_activity_confirm_btn);
        confirmButton.setVisibility(isConfirmVisible() ? View.VISIBLE : View.GONE);
        confirmButton.setText(getConfirmText());

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    protected abstract CharSequence getCancelText();
    protected abstract CharSequence getConfirmText();
    protected abstract boolean isConfirmVisible();
    protected abstract boolean isCancelVisible();
    protected abstract String getTitleText();
    protected abstract String getMessageText();
    protected abstract boolean isTitleVisible();


    @Override
    public void onClick(View v) {
        // Dispatch is by view id because both buttons share this activity as their listener; any
        // other id is ignored.
        switch(v.getId()) {
            case R.id.dialog_activity_cancel_btn:
                onCancelClicked();
                break;
            case R.id.dialog_activity_confirm_btn:
                onConfirmClicked();
                break;
        }
    }

    protected abstract void onConfirmClicked();
    protected abstract void onCancelClicked();
}

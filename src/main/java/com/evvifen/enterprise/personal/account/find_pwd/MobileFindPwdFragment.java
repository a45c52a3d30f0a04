/*
 * Recovers a password by phone: the user enters a number, requests an SMS code, types it and
 * submits. On success the fragment launches the set-password screen. It is the view for
 * FindPwdPresenterImpl, which reads the phone and code through the getters. The watchers,
 * validation and countdown share two flags: vcodeSent, set by the first successful send, and
 * canSendVcode, false while a countdown runs. After a send, a Timer ticks once a second on its own
 * thread and posts each tick to CountDownHandler, created in onCreate. When a tick reaches zero
 * the handler calls stopCountDown, which restores the send button.
 */
package com.evvifen.enterprise.personal.account.find_pwd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.account.set_pwd.SetPwdContract;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.text.ClearErrorWatcher;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class MobileFindPwdFragment extends BaseFragment implements View.OnClickListener
        , FindPwdContract.FindPwdView{
    private static final String TAG = MobileFindPwdFragment.class.getSimpleName();

    private EditText phoneEditText;
    private TextInputLayout phoneLayout;
    private EditText vcodeEditText;
    private AppCompatButton sendVcodeButton;
    private View commitButton;

    /**
     * Set by onSendSuccess and never cleared in this class. Until it is true, commit stays
     * disabled and validateInputs(true) fails.
     */
    private boolean vcodeSent;
    /**
     * The timer task clears it while counting and stopCountDown sets it again. Gating the send
     * button on it keeps typing in the phone field from re-enabling the button mid-countdown.
     */
    private boolean canSendVcode = true;

    private Timer countDownTimer;
    private TimerTask countDownTask;
    private CountDownHandler countDownHandler;

    private FindPwdContract.FindPwdPresenter presenter;

    public static MobileFindPwdFragment newInstance(){
        return new MobileFindPwdFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FindPwdPresenterImpl(this);
        countDownHandler = new CountDownHandler(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_pwd_mobile, container, false);

        commitButton = view.findViewById(R.id.find_pwd_commit_btn);
        commitButton.setOnClickListener(this);
        commitButton.setEnabled(false);

        sendVcodeButton = (AppCompatButton) view.findViewById(R.id.send_vcode_btn);
        // Stays disabled until the phone watcher sees a valid number and no countdown is running.
        sendVcodeButton.setEnabled(false);
        sendVcodeButton.setOnClickListener(this);

        phoneEditText = (EditText) view.findViewById(R.id.find_pwd_phone_tv);
        phoneLayout = (TextInputLayout) view.findViewById(R.id.find_pwd_phone_tl);

        phoneEditText.addTextChangedListener(new ClearErrorWatcher(phoneLayout));

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean validPhone = SystemUtils.isPhoneNumber(editable.toString());
                // A valid number during a countdown gives false, so the button stays disabled;
                // each handler tick also disables it.
                sendVcodeButton.setEnabled(validPhone && canSendVcode);
                // vcodeEditText is bound further down in this method. The watcher only fires on
                // later edits, when the field is already set.
                boolean hasVcode = !TextUtils.isEmpty(vcodeEditText.getText().toString()) && vcodeSent;
                commitButton.setEnabled(validPhone && hasVcode);
            }
        });

        vcodeEditText = (EditText) view.findViewById(R.id.common_vcode_tv);

        vcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean canCommit = SystemUtils.isPhoneNumber(phoneEditText.getText().toString());
                // Same commit rule as the phone watcher: a valid phone, a non-empty code, and a
                // code already sent.
                canCommit &= !TextUtils.isEmpty(editable.toString()) && vcodeSent;
                commitButton.setEnabled(canCommit);
            }
        });


        vcodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    vcodeEditText.setSelection(vcodeEditText.getText().length());
                }
            }
        });

        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Next from the phone field moves focus to the code field instead of submitting.
                if(actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == R.id.find_pwd_phone_ime_action){
                    vcodeEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        vcodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == R.id.common_vcode_ime_action){
                    // Exceptions from the commit path are caught and printed, so the action is
                    // still reported as handled.
                    try {
                        onCommitClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    private void onCommitClick(){
        // Validation runs before the network check, so field errors appear even offline. Offline,
        // only the toast follows and nothing is submitted.
        boolean valid = validateInputs(true);
        if(isNetCon()){
            if(presenter != null && valid) {
                showLoadingDialog();
                presenter.submit();
            }
        }else{
            CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
        }
    }

    /**
     * The phone error goes on the TextInputLayout, the code error directly on the EditText. With a
     * valid phone and no code sent yet, the result is false with the get-correct-code error. With
     * a code sent but the field empty, the result is false with the empty-code error.
     */
    private boolean validateInputs(boolean hasVcode){
        boolean valid = false;
        String phoneString = phoneEditText.getText().toString();
        String vcodeString = vcodeEditText.getText().toString();
        if (TextUtils.isEmpty(phoneString)){
            phoneLayout.setError(getString(R.string.phone_empty_notice));
        }else if(!SystemUtils.isPhoneNumber(phoneString)){
            phoneLayout.setError(getString(R.string.phone_format_error_notice));
        }else {
            valid = true;
        }
        if(hasVcode){
            if(vcodeSent){
                if(TextUtils.isEmpty(vcodeString)){
                    valid &= false;
                    vcodeEditText.setError(getString(R.string.vcode_cannot_empty));
                }else{
                    valid &= true;
                }
            }else{
                valid &= false;
                vcodeEditText.setError(getString(R.string.notice_get_correct_vcode));
            }
        }
        return valid;
    }

    private void onSendVcodeClick(){
        // With false only the phone is checked, since no code is needed to request one.
        boolean valid = validateInputs(false);
        if(isNetCon()){
            if(presenter != null){
                if(valid) {
                    showLoadingDialog();
                    presenter.requestVcode();
                }
            }
        }else{
            CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(phoneLayout != null){
            phoneLayout.setError(null);
        }
        try {
            // Drops queued tick messages so none are handled after destruction. Then stopCountDown
            // cancels the timer.
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            stopCountDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAccountType() {
        return "mobile";
    }

    @Override
    public String getPhone() {
        return phoneEditText.getText().toString();
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getVcode() {
        return vcodeEditText.getText().toString();
    }

    @Override
    public void onSendSuccess() {
        cancelLoadingDialog(mLoadingDialog);
        // The flag is set before the countdown starts. If starting the countdown throws, the
        // exception is caught and the flag still stands.
        vcodeSent = true;
        try {
            startCountDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBusinessSuccess(Object data) {

    }

    @Override
    public void onBusinessFailed(String message, String code) {
        cancelLoadingDialog(mLoadingDialog);
        if(!isAuthError(code)) {
            if (message != null) showToast(-1, message);
        }
    }

    @Override
    public void showResetSent(String message) {
        cancelLoadingDialog(mLoadingDialog);
        // Passes 1, the server message and the reset tag to the set-password launcher.
        // FindPwdActivity's onActivityResult watches for result code 1.
        ActivityLauncher.startSetPwd(getActivity(), 1, message, SetPwdContract.SetPwdView.TAG_RESET_PWD);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.send_vcode_btn:
                onSendVcodeClick();
                break;
            case R.id.find_pwd_commit_btn:
                onCommitClick();
                break;
        }
    }

    /**
     * Holds the fragment only through a weak reference, so queued messages do not keep it
     * reachable.
     */
    private static final class CountDownHandler extends Handler{
        private final WeakReference<MobileFindPwdFragment> fragmentRef;

        public CountDownHandler(MobileFindPwdFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // A what of 1 is the only tick message, and arg1 is the seconds left. A positive
                // count shows in the button label and keeps the button disabled; zero ends the
                // countdown. Any exception, including from a cleared reference, is caught and
                // printed.
                if(msg.what == 1){
                    if(msg.arg1 > 0) {
                        fragmentRef.get().sendVcodeButton
                                .setText(String.format(
                                        fragmentRef.get().getString(R.string.count_down_format_text)
                                        , msg.arg1));
                        fragmentRef.get().sendVcodeButton.setEnabled(false);
                    }else{
                        fragmentRef.get().stopCountDown();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startCountDown() throws Exception{
        // Each tick lowers the count by one and then posts it. The first tick posts 59 and the
        // sixtieth posts 0, so the label runs from 59 down to 1 before stopCountDown runs.
        final int[] count = {60};
        if(countDownTask == null){
            countDownTask = new TimerTask() {
                @Override
                public void run() {
                    canSendVcode = false;
                    // The range check stops the decrement once the count leaves 0..60, so later
                    // ticks post nothing.
                    if(count[0] >= 0 && count[0] <= 60){
                        count[0]--;
                        countDownHandler
                                .sendMessage(countDownHandler
                                        .obtainMessage(1, count[0], 0));
                    }
                }
            };
        }
        if(countDownTimer == null){
            countDownTimer = new Timer();
        }
        // The first run is immediate, then the task repeats every 1000 ms on the Timer's thread.
        countDownTimer.schedule(countDownTask, 0, 1000);
    }

    private void stopCountDown() throws Exception{
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        if(countDownTask != null){
            countDownTask.cancel();
        }
        // Both are nulled so the next startCountDown builds a fresh task and timer with a new
        // count.
        countDownTimer = null;
        countDownTask = null;
        canSendVcode = true;

        if(sendVcodeButton != null){
            // Re-enabled only if the current phone text is still a valid number. The label
            // switches to the get-again text in both cases.
            sendVcodeButton.setEnabled(SystemUtils.isPhoneNumber(phoneEditText.getText().toString()));
            sendVcodeButton.setText(R.string.get_again_text);
        }
    }
}

/*
 * Runs the registration screen: it validates the phone, name, password, verification code and
 * licence checkbox locally, then asks RegisterPresenterImpl to send a code or submit. The fragment
 * is also the presenter's view, so the presenter pulls field values through the getters and
 * answers through onVcodeSent, onBusinessSuccess or onBusinessFailed. A sent code starts a
 * 60-second countdown on a Timer thread. Each tick is posted through RegisterHandler to the main
 * thread, which updates the send button. sendEnabled carries the button state across pauses. A
 * successful registration is handed to the host activity through OnRegisterListener.
 */
package com.evvifen.enterprise.personal.account.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.text.ClearErrorWatcher;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterFragment extends BaseFragment
        implements View.OnClickListener, RegisterContract.RegisterView<Object> {

    public static final String TAG = RegisterFragment.class.getSimpleName();

    private View rootView;

    private EditText phoneField, nameField, vcodeField, passwordField;

    private TextInputLayout phoneLayout, nameLayout, passwordLayout;

    private AppCompatButton sendButton;
    private AppCompatCheckBox licenceCheckBox;

    private View vcodeContainer;

    private RegisterContract.RegisterPresenter presenter;

    /**
     * Carries countdown ticks from the timer thread to the main thread. It is created in onCreate,
     * so it exists before any code can be sent, and onDestroy clears it.
     */
    private RegisterHandler handler;

    /**
     * Timer and task are null whenever no countdown runs. startCountDown creates them lazily and
     * cancelCountDown clears both.
     */
    private Timer countDownTimer;
    private TimerTask countDownTask;

    private OnRegisterListener listener;

    /**
     * The timer thread sets this false on every tick, and cancelCountDown sets it back to true.
     * onResume copies it to the send button, so a countdown still running keeps the button
     * disabled after the fragment returns.
     */
    private boolean sendEnabled = true;
    /**
     * Set only after the server confirms a code was sent, and never reset afterwards. Until then
     * validateVcode rejects every submission.
     */
    private boolean vcodeSent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets this fragment as its view, so its calls come back into the getters
        // and callbacks below.
        presenter = new RegisterPresenterImpl(this);
        handler = new RegisterHandler(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register, container, false);

        phoneField = (EditText) rootView.findViewById(R.id.register_account_et);
        phoneLayout = (TextInputLayout) rootView.findViewById(R.id.register_account_tl);

        nameField = (EditText) rootView.findViewById(R.id.register_name_et);
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.register_name_tl);

        passwordField = (EditText) rootView.findViewById(R.id.register_password_et);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.register_password_tl);
        vcodeField = (EditText) rootView.findViewById(R.id.common_vcode_tv);

        vcodeContainer = rootView.findViewById(R.id.register_vcode_container);

        // Must follow the findViewById calls above, because the listeners are attached to those
        // fields immediately.
        initListeners();

        sendButton = (AppCompatButton) rootView.findViewById(R.id.send_vcode_btn);
        sendButton.setOnClickListener(this);

        licenceCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.licence_check_box);
        // Ticking the licence box enables the send button and unticking disables it.
        licenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                sendButton.setEnabled(checked);
            }
        });

        TextView licenceTextView = (TextView) rootView.findViewById(R.id.licence_text_tv);
        licenceTextView.setOnClickListener(this);

        rootView.findViewById(R.id.register_commit_btn).setOnClickListener(this);
        return rootView;
    }

    private void initListeners() {
        // 添加监听器
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Moves focus from phone to name on the layout's custom IME action or the standard
                // Next action. Returning true tells the editor the action was consumed.
                if (actionId == R.id.register_account_ime_action
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    nameField.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // arg3 is the number of characters just inserted, so the phone error is cleared
                // only when text is added, not on deletion.
                if (arg3 > 0) {
                    phoneLayout.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // 仅在手机号格式正确时显示验证码输入区域
                if (SystemUtils.isPhoneNumber(arg0.toString())) {
                    if (vcodeContainer.getVisibility() != View.VISIBLE) {
                        vcodeContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vcodeContainer.getVisibility() != View.GONE) {
                        vcodeContainer.setVisibility(View.GONE);
                    }
                }
            }
        });

        nameField.addTextChangedListener(new ClearErrorWatcher(nameLayout));
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Same chaining as the phone field: Next on the name field moves focus to the
                // password.
                if (actionId == R.id.register_name_ime_action
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordField.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // 添加监听器
        passwordField.addTextChangedListener(new ClearErrorWatcher(passwordLayout));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Done on the password field submits directly, running the same checks as the
                // commit button.
                if (actionId == R.id.register_pwd_ime_action
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    onRegisterClick();
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * getAccountType returns "mobile" only when the phone field holds a valid number, so any other
     * input lands in default and flags the phone field. The && chain short-circuits in the order
     * name, password, code, licence, so only the first failing check shows its error and takes
     * focus. The loading dialog opens before submit, and onBusinessSuccess or onBusinessFailed
     * closes it.
     */
    private void onRegisterClick() {
        switch (getAccountType()) {
            case "mobile":
                if (validateName() && validatePassword() && validateVcode() && checkLicence()) {
                    showLoadingDialog();
                    presenter.submit();
                }
                break;
            default:
                phoneLayout.setError(getString(R.string.mobile_email_register_only));
                phoneField.requestFocus();
                break;
        }
    }

    /**
     * Validates the phone before asking the presenter, so an empty or malformed number shows an
     * error instead of being sent.
     */
    private void onSendVcodeClick() {
        if (validatePhone()) {
            presenter.sendVcode();
        }
    }

    /**
     * Stops at the first problem, empty before format, sets that error on the layout and focuses
     * the field.
     */
    private boolean validateName() {
        boolean isValid = true;
        String name = nameField.getText().toString();

        if (TextUtils.isEmpty(name)) {
            nameLayout.setError(getString(R.string.user_name_must_not_be_null));
            nameField.requestFocus();
            isValid = false;
        } else if (!SystemUtils.isValidUsername(name)) {
            nameLayout.setError(getString(R.string.user_name_format_notice));
            nameField.requestFocus();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Checks run in the order empty, shorter than 6, longer than 20, then the SystemUtils format
     * rule, stopping at the first failure. For example, a 5-character password gets the minimum
     * message filled with 6, and a 21-character one gets the maximum message filled with 20. Only
     * lengths 6 to 20 inclusive reach the format check.
     */
    private boolean validatePassword() {
        boolean isValid = true;
        String password = passwordField.getText().toString();

        if (TextUtils.isEmpty(password)) {
            isValid = false;
            passwordLayout.setError(getString(R.string.pwd_cannot_empty));
            passwordField.requestFocus();
        } else {
            int pwdLength = password.length();

            if (pwdLength < 6) {
                isValid = false;
                passwordLayout.setError(String.format(getString(R.string.user_login_pwd_min_text), 6));
                passwordField.requestFocus();
            } else if (pwdLength > 20) {
                isValid = false;
                passwordLayout.setError(String.format(getString(R.string.user_login_pwd_max_text), 20));
                passwordField.requestFocus();
            } else if (!SystemUtils.isValidPassword(password)) {
                isValid = false;
                passwordLayout.setError(getString(R.string.user_pwd_format_notice));
                passwordField.requestFocus();
            }
        }

        return isValid;
    }

    /**
     * An unticked box is shaken and a short Snackbar is shown. The box itself is left unchanged,
     * so the user must tick it.
     */
    private boolean checkLicence() {
        boolean checked = licenceCheckBox.isChecked();

        if (!checked) {
            licenceCheckBox.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.shake));

            Snackbar.make(rootView, R.string.licence_not_read_notice, Snackbar.LENGTH_SHORT).show();
        }

        return checked;
    }

    private boolean validatePhone() {
        boolean validate = true;

        String phone = phoneField.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            validate = false;
            phoneLayout.setError(getString(R.string.phone_empty_notice));
            phoneField.requestFocus();
        } else if (!SystemUtils.isPhoneNumber(phone)) {
            validate = false;
            phoneLayout.setError(getString(R.string.phone_format_error_notice));
            phoneField.requestFocus();
        }

        return validate;
    }

    /**
     * Fails until onVcodeSent has set vcodeSent, whatever the field holds. After that only an
     * empty field fails, and the code's correctness is left to the server. The error is set on the
     * EditText itself, since this field has no TextInputLayout.
     */
    private boolean validateVcode() {
        boolean validate = true;

        String vcode = vcodeField.getText().toString();

        if (vcodeSent) {
            if (TextUtils.isEmpty(vcode)) {
                validate = false;
                vcodeField.setError(getString(R.string.vcode_cannot_empty));
                vcodeField.requestFocus();
            }
        } else {
            validate = false;
            vcodeField.setError(getString(R.string.notice_get_correct_vcode));
            vcodeField.requestFocus();
        }

        return validate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the send button from sendEnabled, because the countdown may have been running
        // while the fragment was paused.
        sendButton.setEnabled(sendEnabled);
        // Page tracking is paired: it starts here and ends in onPause, with TAG as the page name.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled before the handler is cleared, so the timer thread stops
        // before its target goes away. Each step has its own try, so a failure in the first does
        // not skip the second.
        try {
            cancelCountDown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Drops any queued countdown ticks so none reach the fragment after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept as listener only if it implements OnRegisterListener. Otherwise
        // listener stays null and a successful registration only closes the loading dialog.
        if (context instanceof OnRegisterListener) {
            listener = (OnRegisterListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to a host it has left.
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // Routes clicks by view id to the send-code and register flows.
        switch (view.getId()) {
            case R.id.send_vcode_btn:
                onSendVcodeClick();
                break;
            case R.id.register_commit_btn:
                onRegisterClick();
                break;
        }
    }

    @Override
    public String getPhone() {
        return phoneField.getText().toString();
    }

    @Override
    public String getName() {
        return nameField.getText().toString();
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * The presenter and onRegisterClick both branch on this value: "mobile" for input accepted by
     * SystemUtils.isPhoneNumber, an empty string for anything else.
     */
    @Override
    public String getAccountType() {
        return SystemUtils.isPhoneNumber(phoneField.getText().toString()) ?
                "mobile" : "";
    }

    @Override
    public String getVcode() {
        return vcodeField.getText().toString();
    }

    /**
     * Closes the loading dialog, then passes the entered name to an attached listener, together
     * with the password unless the account type is "email".
     */
    @Override
    public void onBusinessSuccess(Object result) {
        cancelLoadingDialog(mLoadingDialog);
        if (listener != null) {
            if ("email".equals(getAccountType())) {
                Toast.makeText(getActivity(), R.string.register_success_to_active, Toast.LENGTH_SHORT).show();
                listener.onRegistered(nameField.getText().toString(), null);
            } else {
                listener.onRegistered(nameField.getText().toString(), passwordField.getText().toString());
            }
        }
    }

    /**
     * Closes the loading dialog and shows the server's message as given, or a generic retry-later
     * message when errorMsg is null.
     */
    @Override
    public void onBusinessFailed(String errorMsg, String errorDetail) {
        cancelLoadingDialog(mLoadingDialog);
        if (errorMsg != null) {
            showToast(-1, errorMsg);
        } else {
            showToast(R.string.faile_try_again_later, null);
        }
    }

    /**
     * Marks a code as sent so validateVcode accepts input, confirms with a toast and starts the
     * countdown. A failure to start the timer is only logged.
     */
    @Override
    public void onVcodeSent() {
        cancelLoadingDialog(mLoadingDialog);
        vcodeSent = true;
        showToast(-1, getString(R.string.vcode_has_send));
        try {
            startCountDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * count is a one-element array so the anonymous task can change it. The task runs at once and
     * then every 1000 ms. The first tick turns 60 into 59 and posts message 1 with arg1 59, so the
     * button shows 59. At the 60th tick arg1 reaches 0 and the handler calls cancelCountDown.
     * Ticks run on the Timer's own thread, which is why all UI work goes through the handler.
     */
    private void startCountDown() throws Exception {
        final int[] count = new int[]{60};

        if (countDownTask == null) {
            countDownTask = new TimerTask() {
                @Override
                public void run() {
                    sendEnabled = false;

                    // The range guard stops decrementing once the count drops below 0. For
                    // example, a tick that runs after 0, before the handler has cancelled the
                    // timer, posts -1, and later ticks post nothing.
                    if (count[0] >= 0 && count[0] <= 60) {
                        count[0] -= 1;
                        handler.sendMessage(handler.obtainMessage(1, count[0], 0));
                    }
                }
            };
        }

        if (countDownTimer == null) {
            countDownTimer = new Timer();
        }

        countDownTimer.schedule(countDownTask, 0, 1000);
    }

    /**
     * Stops and clears both timer and task so the next startCountDown builds fresh ones. It then
     * re-enables the send button with the request-again label. It runs when the count reaches 0
     * and from onDestroy.
     */
    private void cancelCountDown() throws Exception {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (countDownTask != null) {
            countDownTask.cancel();
        }

        countDownTimer = null;
        countDownTask = null;

        sendEnabled = true;

        if (sendButton != null) {
            sendButton.setEnabled(true);
            sendButton.setText(R.string.get_again_text);
        }
    }

    /**
     * Implemented by the host activity, which receives the account name and the password, or null
     * for the password in the "email" branch.
     */
    public interface OnRegisterListener {
        void onRegistered(String account, String password);
    }

    /**
     * Static, and holding the fragment only weakly, so queued messages do not keep the fragment
     * alive. Only what == 1 is handled: arg1 above 0 disables the button and shows the remaining
     * seconds, and 0 or less ends the countdown. Any exception is caught and printed.
     */
    private static final class RegisterHandler extends Handler {

        private final WeakReference<RegisterFragment> fragmentRef;

        public RegisterHandler(RegisterFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                if (msg.what == 1) {
                    if (msg.arg1 > 0) {
                        fragmentRef.get().sendButton.setEnabled(false);
                        fragmentRef.get().sendButton.setText(
                                String.format(fragmentRef.get().getString(R.string.count_down_format_text), msg.arg1)
                        );
                    } else {
                        fragmentRef.get().cancelCountDown();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Wraps an AppCompat AlertDialog that each constructor builds right away from the title, message
 * and button labels, and reports button presses to a ButtonListener. In choice-list mode it adds a
 * single-choice list of reasons and an EditText below it. OK is enabled for any list item except
 * position 4, and position 4 needs the typed text to be 2 to 30 characters. The OK press then
 * passes the checked position and the text to ChoiceDialogListener. Setters update both their
 * field and the built dialog. show applies the window type and outside-touch rule, plus styling
 * that needs the dialog's views to exist.
 */
package com.evvifen.enterprise.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

/**
 * 确认对话框
 */
public class ConfirmDialog {

    private Context context;

    /**
     * Assigned at the end of build, so it is non-null once any constructor returns.
     */
    private AlertDialog dialog;

    /**
     * When true, show raises the window as TYPE_SYSTEM_ALERT and turns off cancelling on outside
     * touch regardless of the field below.
     */
    private boolean systemAlert = false;

    /**
     * Created only in choice-list mode and null otherwise, which setInputTextColor and
     * validateInput check for.
     */
    private EditText inputEdit;

    private String title, message;

    private String positiveText, negativeText;

    private boolean cancelable = true;

    private boolean canceledOnTouchOutside = true;

    private final ButtonListener buttonListener;

    private DialogInterface.OnCancelListener cancelListener;

    private boolean hasChoiceList = false;

    private ChoiceDialogListener choiceListener;

    private CancelCallback cancelCallback;

    public ConfirmDialog(Context context, String title, String message, String positiveText, String negativeText, ButtonListener buttonListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.buttonListener = buttonListener;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        build();
    }

    public ConfirmDialog(Context context, String title, String message, String positiveText, String negativeText, boolean isSystemAlert, ButtonListener buttonListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.buttonListener = buttonListener;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.systemAlert = isSystemAlert;
        build();
    }


    /**
     * In choice mode both listener fields hold this one object, and the click branches call
     * choiceListener without a null check, so it must be non-null.
     */
    public ConfirmDialog(Context context, String title, boolean hasChoiceList, String message, String positiveText, String negativeText, ChoiceDialogListener buttonListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.buttonListener = buttonListener;
        this.choiceListener = buttonListener;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.hasChoiceList = hasChoiceList;
        build();

    }


    private void build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        // One listener handles both buttons and branches on which.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:

                        if (hasChoiceList) {
                            choiceListener.onClickCancelButton();
                        } else {
                            if (buttonListener != null) {
                                buttonListener.onClickCancelButton();
                            }
                        }

                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        if (hasChoiceList) {
                            try {
                                // Read from the field because getListView belongs to AlertDialog.
                                // If anything here throws, the press falls back to onClickOKButton
                                // with no choice data.
                                int item = ConfirmDialog.this.dialog.getListView().getCheckedItemPosition();
                                choiceListener.onChoiceConfirmed(item, inputEdit.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                choiceListener.onClickOKButton();
                            }

                        } else {
                            if (buttonListener != null) {
                                buttonListener.onClickOKButton();
                            }
                        }

                        break;
                }
            }
        };


        builder.setTitle(title);

        builder.setMessage(message);

        // Still the default true here, because constructors call build before any setter can run;
        // later changes go through setCancelable.
        builder.setCancelable(cancelable);


        if (positiveText != null) {
            builder.setPositiveButton(positiveText, onClickListener);
        }

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, onClickListener);
        }


        // On every constructor path cancelListener is still null at this point, so the else branch
        // installs a forwarder. That forwarder reads cancelCallback only when a cancel happens, so
        // setting the callback after construction still works.
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        } else {

            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cancelCallback != null) {
                        cancelCallback.onCancel();
                    }

                }
            };

            builder.setOnCancelListener(cancelListener);

        }


        if (hasChoiceList) {
            addChoiceList(builder);
        }
        dialog = builder.create();
    }


    private void addChoiceList(AlertDialog.Builder builder) {
        // Rows use the app's single-choice item layout with text in single_choice_tv, filled from
        // the abandon_pay_reason_arr string array.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.select_dialog_singlechoice_item,
                R.id.single_choice_tv,
                context.getResources().getStringArray(R.array.abandon_pay_reason_arr));

        DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Choosing position 4 puts the input in the primary text colour and ties OK to
                    // the length check; any other item greys the input and enables OK outright.
                    if (which == 4) {
                        validateInput();
                        setInputTextColor(context.getResources().getColor(R.color.primary_text));
                    } else {
                        setInputTextColor(context.getResources().getColor(R.color.divider));
                        enableOk(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // -1 starts with nothing checked, which, together with enableOk(false) in show, keeps OK
        // disabled until a choice is made.
        builder.setSingleChoiceItems(adapter, -1, choiceClickListener);

        inputEdit = new EditText(context);

        inputEdit.setHint(R.string.abandon_pay_user_input_hint);
        inputEdit.setBackgroundResource(R.drawable.edit_background_corner_selector);
        inputEdit.setPadding(ViewUtils.sp2px(context, 8), ViewUtils.sp2px(context, 8), ViewUtils.sp2px(context, 8),
                ViewUtils.sp2px(context, 8));
        inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        inputEdit.setMaxLines(4);

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    // count > 0 means characters were inserted. Typing moves the check to position
                    // 4, and deletions only re-validate when 4 is already checked. For example,
                    // with item 1 checked, typing one letter unchecks 1, checks 4 and leaves OK
                    // disabled until the text reaches 2 characters.
                    if (count > 0) {
                        //如果选中的不是输入框 则切换到选中状态
                        int curSelectedItem = dialog.getListView().getCheckedItemPosition();
                        if (curSelectedItem != 4) {
                            dialog.getListView().setItemChecked(curSelectedItem, false);
                            dialog.getListView().setItemChecked(4, true);
                        }
                        if (dialog.getListView().getCheckedItemPosition() == 4) {
                            setInputTextColor(context.getResources().getColor(R.color.primary_text));
                            validateInput();
                        }
                    } else {
                        if (dialog.getListView().getCheckedItemPosition() == 4) {
                            setInputTextColor(context.getResources().getColor(R.color.primary_text));
                            validateInput();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The input becomes the dialog's custom view, with sp-converted spacing of 15 left, 10
        // top, 15 right and none at the bottom.
        builder.setView(inputEdit, ViewUtils.sp2px(context, 15), ViewUtils.sp2px(context, 10), ViewUtils.sp2px(context,
                15), 0);

    }


    /**
     * Only works once the dialog is shown, because the buttons exist only then; every caller runs
     * from show or from events of the showing dialog.
     */
    private void enableOk(boolean enable) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(enable ? context.getResources().getColor(R.color.primary)
                : context.getResources().getColor(R.color.primary_disable));
    }


    private void setInputTextColor(int color) {
        if (inputEdit != null) {
            inputEdit.setTextColor(color);
        }
    }

    private void validateInput() {
        if (inputEdit != null) {
            int length = inputEdit.getText().length();
            // Bounds are inclusive: 2 and 30 characters enable OK, while empty, 1 or 31 characters
            // disable it.
            if (length < 2 || length > 30) {
                enableOk(false);
            } else {
                enableOk(true);
            }
        } else {
            enableOk(false);
        }
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    /**
     * The field alone would do nothing after build, so the existing dialog is updated too.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }


    public void show() {

        // System-alert mode forces outside-touch cancelling off, and TYPE_SYSTEM_ALERT windows
        // need the platform's overlay permission.
        if (systemAlert) {
            setCanceledOnTouchOutside(false);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }

        // Re-showing an open dialog is skipped, but the styling below still runs on every call.
        if (!dialog.isShowing()) {
            dialog.show();
        }

        try {
            // The message view exists only after show, which is why its size and visibility are
            // set here rather than in build; a null message hides it.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);

            if (textView != null) {
                if (message != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.getDimen(context, R.dimen.sub_title_size));
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // In choice mode OK starts disabled on each show until the list or the input enables
            // it.
            if (hasChoiceList) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.secondary_text));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                enableOk(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        if (dialog != null) {
            dialog.setOnCancelListener(cancelListener);
        }
    }

    /**
     * Applies to the built dialog at once, but show resets it from the field, or to false in
     * system-alert mode.
     */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        try {
            dialog.setCanceledOnTouchOutside(this.canceledOnTouchOutside);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ButtonListener {

        void onClickCancelButton();

        void onClickOKButton();

    }

    /**
     * otherReason is the raw input text, passed whatever position was checked.
     */
    public interface ChoiceDialogListener extends ButtonListener {

        @Override
        void onClickCancelButton();

        void onChoiceConfirmed(int selectedId, String otherReason);

    }

    /**
     * Invoked only by the default cancel listener set in build, so it stops firing once
     * setCancelListener replaces that listener.
     */
    public static interface CancelCallback {
        void onCancel();

    }
}

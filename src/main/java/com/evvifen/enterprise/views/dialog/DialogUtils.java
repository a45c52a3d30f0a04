/*
 * Static shortcuts that create and show the app's dialogs: three loading-dialog variants, a toast,
 * a one-button notice and a two-button confirmation. The loading variants log any exception thrown
 * by show and still return the dialog, so callers always get a handle to dismiss it.
 */
package com.evvifen.enterprise.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.Logger;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

public class DialogUtils {


    /**
     * Text comes from the dlg_loading_content string, and the dialog is created non-cancelable.
     */
    public static LoadingDialog showLoading(Context context) {
        String content = context.getString(R.string.dlg_loading_content);
        LoadingDialog dialog = new LoadingDialog(context, content);
        try {
            dialog.show();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return dialog;
    }

    public static LoadingDialog showLoading(Context context, String loadingText) {
        LoadingDialog dialog = new LoadingDialog(context, loadingText);
        try {
            dialog.show();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return dialog;
    }

    /**
     * canceled becomes the dialog's cancelable flag, which is applied when the dialog is created
     * on first show.
     */
    public static LoadingDialog showLoading(Context context, String loadingText, boolean canceled) {
        LoadingDialog dialog = new LoadingDialog(context, loadingText, canceled);
        try {
            dialog.show();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return dialog;
    }


    public static void showToast(Context context, String content) {
        ViewUtils.showToastText(context, content);
    }

    public static Dialog showNotice(Context context, String content, final OkCallback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.dialog_notice);
        // A null content is shown as an empty message.
        builder.setMessage(content == null ? "" : content);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onOk();
                }
            }
        });

        // builder.show creates and shows the dialog in one step, so the message view already
        // exists for the resize below. The callback fires only from the OK button, not on other
        // ways of closing.
        AlertDialog dialog = builder.show();
        try {
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }


    /**
     * Builds a non-system ConfirmDialog with the confirm title and the ok and not labels, then
     * shows it; the instance is not returned, so the caller cannot reconfigure or dismiss it.
     */
    public static void showConfirm(Context context, String message, ConfirmDialog.ButtonListener buttonListener) {
        new ConfirmDialog(context, context.getString(R.string.confirm), message, context.getString(R.string.ok),
                context.getString(R.string.not), buttonListener).show();
    }

    public static interface OkCallback {
        void onOk();
    }
}

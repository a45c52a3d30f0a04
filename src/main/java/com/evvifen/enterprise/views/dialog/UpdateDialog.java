/*
 * Shows an update prompt with HTML release notes and two buttons from a custom layout. Confirming
 * opens the download URL through ACTION_VIEW. Cancelling closes the prompt and, in forced mode,
 * finishes the activity. Forced mode also blocks back and outside-touch cancelling and relabels
 * the cancel button to exit the app. Both buttons close the dialog through cancel before running
 * their action, and the cancel and dismiss listeners clear the activity reference and the URL.
 */
package com.evvifen.enterprise.views.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

public class UpdateDialog {

    public Activity activity;

    /**
     * Fixed at construction; it decides the cancel label, cancelability, checkbox visibility,
     * whether closing ends the activity and whether dismissListener is notified.
     */
    private final boolean forceUpdate;

    private AlertDialog dialog;

    private DismissListener dismissListener;

    public String content;

    String downloadUrl;

    public UpdateDialog(Activity activity, String content, String fileUrl, boolean isForceUpdate) {
        this.activity = activity;
        this.content = content;
        this.downloadUrl = fileUrl;
        this.forceUpdate = isForceUpdate;
        buildDialog();
    }

    private void buildDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

        View convertView = LayoutInflater.from(activity).inflate(R.layout.update_dialog_layout, null);
        TextView tv = (TextView) convertView.findViewById(R.id.update_dialog_message);
        builder.setView(convertView);

        // Parsed as HTML so markup in the notes is rendered; null shows empty text.
        tv.setText(content == null ? "" : Html.fromHtml(content));

        TextView cancelTv = (TextView) convertView.findViewById(R.id.update_cancel);
        if (forceUpdate) {
            cancelTv.setText(R.string.exit_app);
        }

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                onCancelUpdate();
            }
        });

        convertView.findViewById(R.id.update_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                onConfirmUpdate();
            }
        });

        // For forced updates back and outside taps do nothing, so the two buttons are the only way
        // out.
        builder.setCancelable(!forceUpdate);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadUrl = null;
                activity = null;

            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Notified only for optional updates, and it receives whatever downloadUrl holds
                // at that moment, which onCancelUpdate sets to null beforehand.
                if (dismissListener != null && !forceUpdate) {
                    dismissListener.onDismiss(downloadUrl);
                }
                activity = null;
            }
        });

        dialog = builder.create();
    }


    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // cancel rather than dismiss, so the cancel listener runs in addition to the dismiss
            // listener.
            dialog.cancel();
        }
    }

    /**
     * Hidden in forced mode; otherwise it shows checked exactly when not_remind_version equals 3,
     * and each toggle writes back 3 or 0.
     */
    private void setupRemindCheckbox(AppCompatCheckBox cb) {
        cb.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);

        try {
            if (!forceUpdate) {
                int remindVersionTimes = CtoApplication.getInstance().getNormalPrefs().getInt("not_remind_version", 0);
                cb.setChecked(remindVersionTimes == 3);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CtoApplication.getInstance().getNormalPrefs().putInt("not_remind_version", isChecked ? 3 : 0);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void onCancelUpdate() {
        // In forced mode, refusing the update ends the hosting activity.
        if (forceUpdate) {
            activity.finish();
            activity = null;
        }
        downloadUrl = null;

    }

    private void onConfirmUpdate() {
        // Null, empty or non-"http"-prefixed URLs only show a toast, and nothing is opened.
        if (TextUtils.isEmpty(downloadUrl) || !(downloadUrl.startsWith("http") || downloadUrl
                .startsWith("https"))) {
            ViewUtils.showToastText(activity, "下载地址不对啦！请联系示例公司");
        } else {
            // Both branches open the URL with ACTION_VIEW; forced mode also finishes the activity
            // right after launching it.
            if (forceUpdate) {
                Uri uri = Uri.parse(downloadUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                activity.finish();
                activity = null;
            } else {
                Uri uri = Uri.parse(downloadUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DismissListener {
        void onDismiss(String url);
    }

    /**
     * The text size is set after show because the message view exists only then; the lookup is
     * skipped if the layout has no view with that id.
     */
    public void show() {
        dialog.show();
        try {
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

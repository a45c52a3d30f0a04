/*
 * Row for choosing chapters to download, in which either a checkbox or a state label fills the
 * same spot. initView inflates the layout and then applies the title, checked and state-text
 * attributes. The public setters each catch and print their own exceptions, so a bad call leaves
 * the row partly updated instead of failing. setLength turns a count of seconds into a formatted
 * duration.
 */
package com.evvifen.enterprise.views.customitem;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.FormatUtils;

import java.util.concurrent.TimeUnit;

public class DownloadChoiceView extends LinearLayout {
    private CustomCheckBox checkBox;
    private TextView titleView;
    private TextView stateText;
    private TextView lengthView;

    public DownloadChoiceView(Context context) {
        super(context);
        initView(null, 0);
    }

    public DownloadChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public DownloadChoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = null;
        try {
            View view =  LayoutInflater.from(getContext()).inflate(R.layout.choice_download_adapter_item_customview, this, true);
            checkBox = ((CustomCheckBox) view.findViewById(R.id.switches_download_state_choice_adapter));
            stateText = (TextView) view.findViewById(R.id.download_state_choice_adapter);
            titleView = (TextView) view.findViewById(R.id.choice_item_course_title);
            lengthView = (TextView) view.findViewById(R.id.choice_item_course_length);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DownloadChoiceView, defStyle, 0);
            setTitle(typedArray.getString(R.styleable.DownloadChoiceView_choice_item_title));
            setCheck(typedArray.getBoolean(R.styleable.DownloadChoiceView_choice_item_checked, false));
            // The second call overrides this one whenever the stateText attribute is non-null. The
            // state text then shows and the checkbox hides, whatever showStateText says.
            showStateText(typedArray.getBoolean(R.styleable.DownloadChoiceView_choice_item_showStateText, false), "");
            showStateText(true, typedArray.getString(R.styleable.DownloadChoiceView_choice_item_stateText));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    public void setCheck(boolean checked) {
        try {
            // Setting the checked state from code works even though CustomCheckBox ignores
            // touches.
            if (checkBox != null) checkBox.setChecked(checked);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With flag true and null text nothing changes; with flag false the checkbox returns and the
     * label hides but keeps its text.
     */
    public void showStateText(boolean flag, String text) {
        try {
            if (flag) {
                if (text != null) {
                    stateText.setText(text);
                    checkBox.setVisibility(GONE);
                    stateText.setVisibility(VISIBLE);
                }
            } else {
                checkBox.setVisibility(VISIBLE);
                stateText.setVisibility(GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        try {
            if (titleView != null && title != null) titleView.setText(title);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setLength(String length) {
        try {
            if (lengthView != null) {
                // A digits-only string counts as seconds and goes through
                // FormatUtils.formatDurationChinese; any other text is shown after the prefix as
                // it is.
                if (TextUtils.isDigitsOnly(length)) {
                    // An empty string passes isDigitsOnly, so Long.parseLong throws, as it also
                    // does for digit runs beyond the long range; the catch then leaves the old
                    // text.
                    lengthView.setText(String.format("时长：%s", FormatUtils.formatDurationChinese(Long.parseLong(length), TimeUnit.SECONDS)));
                } else {
                    lengthView.setText(String.format("时长：%s", length == null ? "0" : length));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the setters, this has no catch, so it throws if the checkbox was not found.
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }
}

/*
 * Compound form field made of a label, an optional zone code EditText and a main input EditText,
 * inflated into this RelativeLayout and set up from XML attributes. loadAttributes calls the
 * public setters in order, so the filter and key listener steps act on the input after its initial
 * text is set. Input types and masking work by replacing the input's whole InputFilter array, so a
 * later call to setEditInputType or setEditContentMasked discards the filters an earlier call set.
 */
package com.evvifen.enterprise.views.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;

/**
 * An edit view with a left label, an optional zone code field and an input field.
 */
public class CustomEditView extends RelativeLayout {

    private TextView leftLabel;
    private EditText inputEdit;
    private EditText zoneCodeEdit;
    /**
     * Removes every space from the inserted text, so "1 2 3" arrives as "123"; if an exception
     * occurs, it inserts nothing.
     */
    final InputFilter spaceFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String string = "";
            try {
                string = source.toString().replace(" ", "");
            } catch (Exception e) {
            }
            return string;
        }
    };

    public CustomEditView(Context context) {
        super(context);
        loadAttributes(null,0);
    }

    public CustomEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs,0);
    }

    public CustomEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs,defStyleAttr);
    }

    private void loadAttributes(AttributeSet attrs,int defStyleAttr) {
        // With attachToRoot true, the inflated children are added to this view, and the returned
        // root is this view itself.
        RelativeLayout mView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_edit_view_layout, this, true);
        leftLabel = (TextView) mView.findViewById(R.id.custom_et_left_label_tv);
        inputEdit = (EditText) mView.findViewById(R.id.custom_et_right_et);
        zoneCodeEdit = (EditText) mView.findViewById(R.id.custom_et_zone_code_et);
        TypedArray typedArray = null;
        try {
            // Content is set before setEditInputType installs filters, so the initial text is not
            // space-filtered.
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomEditView, defStyleAttr, 0);
            //初始化设置左侧文字
            setLeftLabelText(typedArray.getString(R.styleable.CustomEditView_custom_edit_label));
            //初始化设置右侧内容
            setEditContent(typedArray.getString(R.styleable.CustomEditView_custom_edit_content));
            //初始化设置右侧提示
            setEditHintText(typedArray.getString(R.styleable.CustomEditView_custom_edit_hint));
            //初始化设置右侧输入类型
            setEditInputType(typedArray.getInt(R.styleable.CustomEditView_custom_edit_inputType, InputTypes.TYPE_TEXT));
            //初始化设置右侧edit可以输入的范围
            String digits = typedArray.getString(R.styleable.CustomEditView_custom_edit_digits);
            // digits is optional; without it the input keeps the key handling set by
            // setEditInputType.
            if(digits!=null){
                setDigits(digits);
            }
            //初始化设置是否显示区号
            setSmallEtVisible(typedArray.getBoolean(R.styleable.CustomEditView_custom_edit_zoneCodeVisible, false));
            //初始化设置背景
            setSmallEtBackground(typedArray.getResourceId(R.styleable.CustomEditView_custom_edit_zoneCodeBackground, 0));
        }catch(Exception e){
            // An attribute error is printed and the setters after it are not called; the finally
            // block still recycles the TypedArray.
            e.printStackTrace();
        }finally {
            if(typedArray!=null){
                typedArray.recycle();
            }
        }
    }

    public void setLeftLabelText(String labelText) {
        if (labelText != null) {
            leftLabel.setText(labelText);
        }
    }

    public void setEditContent(String content) {
        // null clears the field rather than leaving the earlier text.
        if (content != null) {
            inputEdit.setText(content);
        }else{
            inputEdit.setText("");
        }
    }

    public void setEditContentMasked(String content,boolean masked){
        // Masking installs a filter set without the space filter; both branches cap the input at
        // 11 characters.
        if(masked){
            InputFilter mobileFilter = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String newString = null;
                    // Only an insertion of exactly 11 characters is masked, such as the setText
                    // call below: "13812345678" becomes "138****5678". Typing inserts one
                    // character at a time, so typed input is not masked.
                    if(source.length()==11){
                        StringBuilder stringBuilder = new StringBuilder(source+"");
                        newString = stringBuilder.replace(3,7,"****").toString();
                    }
                    // Returning null keeps the inserted text unchanged.
                    return newString;
                }
            };
            inputEdit.setFilters(new InputFilter[]{mobileFilter,new InputFilter.LengthFilter(11)});
        }else{
            inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        }
        if (content != null) {
            inputEdit.setText(content);
        }else{
            inputEdit.setText("");
        }
    }

    public void setEditHintText(String hint) {
        if (hint != null) {
            inputEdit.setHint(hint);
        }
    }

    public void setEditInputType(int inputType) {
        // setFilters replaces all filters, so each case lists its full set.
        switch (inputType) {
            case InputTypes.TYPE_NUMBER:
                inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputEdit.setFilters(new InputFilter[]{spaceFilter});
                break;
            case InputTypes.TYPE_PASSWORD:
                inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                inputEdit.setFilters(new InputFilter[]{spaceFilter});
                break;
            case InputTypes.TYPE_PHONE:
                // Phone input keeps the space filter and also limits the field to 11 characters.
                inputEdit.setFilters(new InputFilter[]{spaceFilter, new InputFilter.LengthFilter(11)});
                inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case InputTypes.TYPE_TEXT:
                inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                inputEdit.setFilters(new InputFilter[]{spaceFilter});
                break;
            // Unknown codes, including 2, are handled like TYPE_TEXT.
            default:
                inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                inputEdit.setFilters(new InputFilter[]{spaceFilter});
                break;
        }
    }

    /**
     * Restricts the input field to the given characters.
     * @param digits
     */
    public void setDigits(@NonNull String digits){
        // Installs a key listener that accepts only the given characters; loadAttributes calls
        // this after setEditInputType, so it is applied last.
        inputEdit.setKeyListener(DigitsKeyListener.getInstance(digits));
    }

    public void setSmallEtVisible(boolean smallEtVisible) {
        // GONE rather than INVISIBLE, so the hidden zone code field takes no space in the layout.
        zoneCodeEdit.setVisibility(smallEtVisible ? VISIBLE : GONE);
    }

    public void setSmallEtBackground(int resId){
        zoneCodeEdit.setBackgroundResource(resId);
    }

    public void setEditEnabled(boolean smallEnabled, boolean inputEnabled) {
        inputEdit.setEnabled(inputEnabled);
        // A disabled input loses its background, since resource 0 means none.
        inputEdit.setBackgroundResource(inputEnabled?R.drawable.edit_background_corner_selector:0);
        zoneCodeEdit.setEnabled(smallEnabled);
    }

    public String getInputString() {
        return inputEdit.getText().toString();
    }

    public String getInputSmall(){
        String small = zoneCodeEdit.getText().toString();
        // An empty zone code field yields "86".
        if(TextUtils.isEmpty(small)){
            small = "86";
        }
        return small;
    }


    /**
     * Errors show on the main input field only, not on the zone code field.
     */
    public void setError(String text){
        inputEdit.setError(text);
    }

    public CharSequence getError(){
        return inputEdit.getError();
    }

    /**
     * Integer codes read from the custom_edit_inputType attribute and passed to setEditInputType;
     * no code 2 is defined.
     */
    public static final class InputTypes {
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_NUMBER = 1;
        public static final int TYPE_PHONE = 3;
        public static final int TYPE_PASSWORD = 4;
    }

}

/*
 * Edit text that draws an indicator in its end slot and flips between masked and plain text when
 * that indicator is tapped. init forces a password input type and the hidden state. showPassword
 * swaps the transformation and the indicator together, and onTouchEvent decides whether a touch
 * hit the indicator.
 */
package com.evvifen.enterprise.views.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evvifen.enterprise.R;

/**
 * Password field with a toggle at its right end: a tap on it shows or hides the password.
 * The password starts hidden.
 */
public class ShowHidePasswordEditText extends AppCompatEditText {

    /**
     * Mirrors the current transformation; change it only through showPassword.
     */
    private boolean passwordShown = false;

    public ShowHidePasswordEditText(Context context) {
        super(context);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Set before showPassword so the keyboard treats the field as a password.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        showPassword(false);
    }

    private void showPassword(boolean show) {
        passwordShown = show;
        // Read first because changing the transformation resets the cursor.
        int selection = getSelectionEnd();
        setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        Drawable toggle = ContextCompat.getDrawable(getContext(),
                show ? R.drawable.password_shown_indicator : R.drawable.password_hidden_indicator);
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Keeps any start, top and bottom drawables and only replaces the end one.
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], toggle, drawables[3]);
        if (selection >= 0) {
            // Clamped to the text length in case the saved cursor is past the end.
            setSelection(Math.min(selection, length()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable toggle = getCompoundDrawablesRelative()[2];
        if (toggle != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - toggle.getBounds().width()) {
            showPassword(!passwordShown);
            // Consumed, so the tap does not also move the cursor.
            return true;
        }
        return super.onTouchEvent(event);
    }
}

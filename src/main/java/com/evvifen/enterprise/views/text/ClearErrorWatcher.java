/*
 * Text watcher to attach to the field inside a TextInputLayout; it acts only in onTextChanged.
 */
package com.evvifen.enterprise.views.text;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the error shown by a TextInputLayout as soon as the user edits its field.
 */
public class ClearErrorWatcher implements TextWatcher {

    private final TextInputLayout inputLayout;

    public ClearErrorWatcher(TextInputLayout inputLayout) {
        this.inputLayout = inputLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing only when an error is shown avoids a setError call on every keystroke; a null
        // layout is ignored.
        if (inputLayout != null && inputLayout.getError() != null) {
            inputLayout.setError(null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

package com.netease.mpay;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Refreshes the password's clear button, which shows while the focused field holds text.
 */
class PasswordTextWatcher implements TextWatcher {
    final UrsBindLoginPage page;

    PasswordTextWatcher(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only afterTextChanged acts, so the button is recomputed once per edit, after the new
        // text is in place; the other two methods exist only for the interface.
        page.updateDeleteButton(page.passwordInput, page.passwordDeleteButton);
    }
}

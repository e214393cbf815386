package com.netease.mpay;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * On each change of the URS field, hides the account list and refreshes the field's clear button.
 */
class UrsTextWatcher implements TextWatcher {
    final UrsBindLoginPage page;

    UrsTextWatcher(UrsBindLoginPage page) {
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
        // Any edit, including clearing the field, hides the account list; nothing here reopens it.
        page.ursList.setVisibility(View.GONE);
        page.refreshUrsDeleteButton();
    }
}

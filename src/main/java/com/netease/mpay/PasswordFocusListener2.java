package com.netease.mpay;

import android.view.View;

/**
 * Focus on the password field toggles the clear button for the account field.
 */
class PasswordFocusListener2 implements View.OnFocusChangeListener {
    final UrsBindLoginPage page;

    PasswordFocusListener2(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        page.refreshUrsDeleteButton();
    }
}

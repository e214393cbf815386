package com.netease.mpay;

import android.view.View;

/**
 * Any change in focus on the account field recomputes whether the password clear button should
 * show.
 */
class AccountFocusChangeListener implements View.OnFocusChangeListener {
    final UrsBindLoginPage page;

    AccountFocusChangeListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        page.updateDeleteButton(page.passwordInput, page.passwordDeleteButton);
    }
}

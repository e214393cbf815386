package com.netease.mpay;

import android.view.View;

/**
 * Any change in focus on the password field recomputes whether its clear button should show.
 */
class PasswordFocusChangeListener implements View.OnFocusChangeListener {
    final UrsBindLoginPage page;

    PasswordFocusChangeListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // hasFocus is ignored: the page rechecks the field whether focus was gained or lost.
        page.updateDeleteButton(page.passwordInput, page.passwordDeleteButton);
    }
}

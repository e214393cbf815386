/*
 * Click handler that makes the text cursor visible in the account input once the user taps it.
 */
package com.netease.mpay;

import android.view.View;

class CursorShowListener implements View.OnClickListener {
    final UrsBindLoginPage page;

    CursorShowListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.ursInput.setCursorVisible(true);
    }
}

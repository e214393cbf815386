/*
 * Click handler that empties only the password field of the bound login page and leaves the
 * account field as it is.
 */
package com.netease.mpay;

import android.view.View;

class ClearPasswordClickListener implements View.OnClickListener {
    final UrsBindLoginPage page;

    ClearPasswordClickListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.passwordInput.setText("");
    }
}

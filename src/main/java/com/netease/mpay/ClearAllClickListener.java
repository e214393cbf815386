package com.netease.mpay;

import android.view.View;

class ClearAllClickListener implements View.OnClickListener {
    final UrsBindLoginPage page;

    ClearAllClickListener(UrsBindLoginPage page) {
        this.page = page;
    }

    /**
     * Clears both fields, then keeps the suggestions dropdown closed for a short while.
     */
    @Override
    public void onClick(View view) {
        page.ursInput.setText("");
        page.passwordInput.setText("");
        page.ursDeleteButton.setVisibility(View.GONE);
        page.suppressDropdown();
    }
}

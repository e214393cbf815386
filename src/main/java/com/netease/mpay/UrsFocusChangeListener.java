package com.netease.mpay;

import android.view.View;

/**
 * Any change in focus on the URS field recomputes whether its clear button should show.
 */
class UrsFocusChangeListener implements View.OnFocusChangeListener {
    final UrsBindLoginPage page;

    UrsFocusChangeListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Runs on gaining and losing focus alike; the page decides visibility from the field's
        // current state.
        page.refreshUrsDeleteButton();
    }
}

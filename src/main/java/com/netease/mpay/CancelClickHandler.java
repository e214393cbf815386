package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ClickHelper.ActionButtonListener;

/**
 * Cancel finishes the page with result 2.
 */
class CancelClickHandler extends ActionButtonListener {
    final UrsBindLoginPage page;

    CancelClickHandler(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    protected void onClicked(View view) {
        page.activity.setResult(2);
        page.activity.finish();
    }
}

/*
 * Action button handler that ends the page's activity with result code 2. setResult comes before
 * finish so the caller receives the code.
 */
package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;

class CancelClickHandler extends ActionButtonListener {
    final UrsBindLoginPage page;

    CancelClickHandler(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.setResult(2);
        page.activity.finish();
    }
}

package com.netease.mpay;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final UrsBindLoginPage page;

    FinishClickListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // The dialog-finish callback is sent only in mode 2. Every path still finishes
        // with result 1.
        if (page.mode == 2 && page.authCallback != null) {
            page.authCallback.onDialogFinish();
        }
        page.activity.setResult(1);
        page.activity.finish();
    }
}

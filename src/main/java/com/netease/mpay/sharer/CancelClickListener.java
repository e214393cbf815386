package com.netease.mpay.sharer;

import android.view.View;

/**
 * The cancel button acts like the back key on the hosting activity.
 */
class CancelClickListener implements View.OnClickListener {
    final ShareActivity activity;
    
    CancelClickListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.activity.onBackPressed();
    }
}

/*
 * Turns a tap on the share screen's cancel button into a back press on its hosting activity.
 */
package com.netease.mpay.sharer;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ShareActivity owner;
    
    CancelClickListener(ShareActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.onBackPressed();
    }
}

/*
 * Forwards a click on its action button to the owning exit dialog's back method.
 */
package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;

class BackButtonListener extends ActionButtonListener {
    final ExitDialog host;

    BackButtonListener(ExitDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.back();
    }


}

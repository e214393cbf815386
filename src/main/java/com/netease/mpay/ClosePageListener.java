/*
 * Dialog button handler that, when clicked, hands control to the payment activity's page navigator
 * to settle the pay state.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class ClosePageListener implements DialogInterface.OnClickListener {
    final EcardPayActivity.PayWebViewClient client;

    ClosePageListener(EcardPayActivity.PayWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        client.outer.pageNavigator.handlePayState();
    }
}

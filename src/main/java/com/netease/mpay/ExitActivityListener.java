/*
 * Dialog button handler that ends the payment activity with result code 5 through finishWithResult
 * when its button is clicked.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class ExitActivityListener implements DialogInterface.OnClickListener {
    final EcardPayActivity.PayWebViewClient client;

    ExitActivityListener(EcardPayActivity.PayWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        client.outer.finishWithResult();
    }
}

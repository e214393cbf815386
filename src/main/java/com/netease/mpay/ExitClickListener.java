package com.netease.mpay;

import android.content.DialogInterface;

/**
 * Closes the login activity when the failure dialog is cancelled.
 */
class ExitClickListener implements DialogInterface.OnClickListener {

    final WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask owner;

    ExitClickListener(WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        owner.getClient().getDelegate().activity.finish();
    }
}

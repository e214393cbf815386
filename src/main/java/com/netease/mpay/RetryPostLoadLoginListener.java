package com.netease.mpay;

import android.content.DialogInterface;

/**
 * Starts a fresh PostLoadLoginTask, because an AsyncTask can only be executed once.
 */
class RetryPostLoadLoginListener implements DialogInterface.OnClickListener {

    final WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask owner;

    RetryPostLoadLoginListener(WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        owner.getClient().new PostLoadLoginTask().execute();
    }
}

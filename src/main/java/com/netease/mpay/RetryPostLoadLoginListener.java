/*
 * Retry button handler that starts a fresh PostLoadLoginTask on the same web view client, since an
 * AsyncTask instance can run only once.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class RetryPostLoadLoginListener implements DialogInterface.OnClickListener {

    final WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask task;

    RetryPostLoadLoginListener(WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        task.getClient().new PostLoadLoginTask().execute();
    }
}

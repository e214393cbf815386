/*
 * Retry button handler that starts a new load task on the same client, because one AsyncTask
 * instance can execute only once.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class RetryLoadInfoListener implements DialogInterface.OnClickListener {
    private final WebLoginPage.UrlWebViewClient.LoadInfoTask task;

    RetryLoadInfoListener(WebLoginPage.UrlWebViewClient.LoadInfoTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.client.new LoadInfoTask().execute();
    }
}

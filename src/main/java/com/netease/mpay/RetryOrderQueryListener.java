/*
 * Dialog button handler that retries the order query by starting a fresh OrderQueryTask, with a
 * new tokenExpired flag, on the owning page.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class RetryOrderQueryListener implements DialogInterface.OnClickListener {
    final UnionPayWebPage.OrderQueryTask task;

    RetryOrderQueryListener(UnionPayWebPage.OrderQueryTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.outer.new OrderQueryTask(task.outer.activity).execute();
    }
}

/*
 * Retries payment verification with a new PayVerifyTask on the same outer object and activity,
 * instead of running the old task again.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class RetryTaskClickListener implements DialogInterface.OnClickListener {
    final AlipayPayActivity.PayVerifyTask task;

    RetryTaskClickListener(AlipayPayActivity.PayVerifyTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        task.outer.new PayVerifyTask(task.outer.activity).execute();
    }
}

/*
 * Cancels the guest login task with interruption when its progress dialog is cancelled; the task
 * then reports failure.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class GuestLoginCancelListener implements DialogInterface.OnCancelListener {
    final GuestLoginHelper.GuestLoginTask task;

    GuestLoginCancelListener(GuestLoginHelper.GuestLoginTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}

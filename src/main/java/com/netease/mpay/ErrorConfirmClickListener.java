/*
 * Confirm-button handler for the dialog shown when the payment plugin fails to open; clicking it
 * finishes the owning page with finishWithResultState(2).
 */
package com.netease.mpay;

import android.content.DialogInterface;

class ErrorConfirmClickListener implements DialogInterface.OnClickListener {
    final UnionPayWebPage.OrderQueryTask task;

    ErrorConfirmClickListener(UnionPayWebPage.OrderQueryTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.outer.navigator.finishWithResultState(2);
    }
}

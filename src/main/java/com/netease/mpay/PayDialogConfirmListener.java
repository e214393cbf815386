/*
 * Handles the exit dialog's negative (confirm) button. It dismisses the dialog, then ends the
 * activity according to isPrepay and the order status fetched by PayResultThread.
 */
package com.netease.mpay;

import android.app.Dialog;
import android.view.View;

class PayDialogConfirmListener implements View.OnClickListener {
    final EcardPayActivity owner;
    final Dialog dialog;

    PayDialogConfirmListener(EcardPayActivity owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (owner.isPrepay) {
            owner.finishWithResult();
        } else {
            switch (owner.resultCode) {
                // -100 is the field's initial value, so it applies when the status query has not
                // returned yet or has failed; it is handled like 1.
                case -100:
                case 1: {
                    owner.paymentController.finishWithResultState(2);
                    break;
                }
                case 0:
                case 7: {
                    owner.paymentController.finishWithState(2);
                    break;
                }
                case 4: {
                    owner.paymentController.finishWithRetry();
                    break;
                }
                default: {
                    owner.paymentController.finishWithResultState(2);
                }
            }
        }
    }
}

/*
 * Handles the exit dialog's positive button by only dismissing the dialog, which leaves the
 * payment page open.
 */
package com.netease.mpay;

import android.app.Dialog;
import android.view.View;

class PayDialogCancelListener implements View.OnClickListener {
    final EcardPayActivity owner;
    final Dialog dialog;


    PayDialogCancelListener(EcardPayActivity owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

/*
 * Confirm button for a card submission. It holds the amount, card number and password captured
 * when the dialog was built, starts a CardSubmitTask with them, then dismisses the dialog.
 */
package com.netease.mpay;

import android.app.Dialog;
import android.view.View;

class TaskLaunchClickListener implements View.OnClickListener {
    final AccountDialog owner;
    final String amount;
    final String cardNum;
    final String cardPassword;
    final Dialog dialog;

    TaskLaunchClickListener(AccountDialog owner, String amount, String cardNum, String cardPassword, Dialog dialog) {
        this.owner = owner;
        this.amount = amount;
        this.cardNum = cardNum;
        this.cardPassword = cardPassword;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        owner.new CardSubmitTask(amount, cardNum, cardPassword).execute();
        dialog.dismiss();
    }
}

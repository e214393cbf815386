/*
 * Closes the given dialog, then finishes the owner's activity through finishWithResultState, with
 * result code 3 and a state extra of 2.
 */
package com.netease.mpay;

import android.app.Dialog;
import android.view.View;

class DismissAndSelectListener implements View.OnClickListener {
    final AccountDialog owner;
    final Dialog dialog;

    DismissAndSelectListener(AccountDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        owner.resultReturner.finishWithResultState(2);
    }
}

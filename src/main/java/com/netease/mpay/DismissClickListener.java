/*
 * Only dismisses the given dialog on click, leaving the owning activity and its result untouched.
 */
package com.netease.mpay;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final AccountDialog owner;
    final Dialog dialog;

    DismissClickListener(AccountDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

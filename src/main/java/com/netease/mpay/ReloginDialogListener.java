package com.netease.mpay;

import android.content.DialogInterface;

class ReloginDialogListener implements DialogInterface.OnClickListener {
    final ReloginCallback outer;

    ReloginDialogListener(ReloginCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The account is re-added before relogging, then the login runs again with the same
        // callback and account id.
        outer.requestHolder.reAddAccount(outer.loginRequest.accountId, outer.loginRequest.loginType);
        outer.api.reLogin(outer.api.callback, outer.accountId);
    }
}

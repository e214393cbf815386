/*
 * Retry button handler for a failed relogin. It restores the account record in the store, then
 * starts another login for the same account id with the api's current callback.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class ReloginDialogListener implements DialogInterface.OnClickListener {
    final ReloginCallback loginCallback;

    ReloginDialogListener(ReloginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        loginCallback.store.reAddAccount(loginCallback.account.accountId, loginCallback.account.loginType);
        loginCallback.api.reLogin(loginCallback.api.callback, loginCallback.accountId);
    }
}

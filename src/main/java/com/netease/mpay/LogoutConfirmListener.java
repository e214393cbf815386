/*
 * Confirm handler for logging out from the bound login page. It drops the default account's stored
 * credentials, notifies the auth callback and starts a fresh authentication activity. Unless the
 * activity is already finishing, it then ends the current activity 100 ms later with result code 3
 * through DelayedFinishRunnable.
 */
package com.netease.mpay;

import android.content.DialogInterface;
import android.os.Handler;

import com.netease.mpay.AccountStore.AccountRecord;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final UrsBindLoginPage page;

    LogoutConfirmListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountRecord defaultAccount = page.accountStore.getDefaultAccount();
        if (defaultAccount != null) {
            // Login type 1 keeps the record and clears only its token. Any other type removes the
            // whole account entry.
            if (defaultAccount.loginType == 1) {
                page.accountStore.clearAccountToken(defaultAccount.channel, defaultAccount.token);
            } else {
                page.accountStore.removeAccount(defaultAccount.accountId, defaultAccount.loginType,
                        defaultAccount.token);
            }
        }

        if (page.authCallback != null) {
            page.authCallback.onLogout(page.currentAccount.channel);
        }

        MpayApi.startAuthenticationActivty(page.activity, page.gameId, page.config, page.authCallback,
                0);

        // If the activity is already finishing, no delayed finish is posted.
        if (page.isActivityFinishing()) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new DelayedFinishRunnable(this), 100);
    }
}

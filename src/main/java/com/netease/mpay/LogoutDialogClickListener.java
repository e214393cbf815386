/*
 * Carries out a logout confirmed in a dialog. It drops the stored default account's credentials,
 * tells the auth callback, starts authentication again and then closes the host shortly after.
 */
package com.netease.mpay;

import android.content.DialogInterface;
import android.os.Handler;

class LogoutDialogClickListener implements DialogInterface.OnClickListener {

    final LoginCenterFragment host;

    LogoutDialogClickListener(LoginCenterFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountStore.AccountRecord account = this.host.sessionManager.getDefaultAccount();
        if(account != null) {
            // Login type 1 only clears the channel token and keeps the account record; any other
            // type removes the whole account.
            if(account.loginType == 1) {
                host.sessionManager.clearAccountToken(account.channel, account.token);
            } else {
                host.sessionManager.removeAccount(account.accountId, account.loginType, account.token);
            }
        }
        if (this.host.authCallback != null) {
            this.host.authCallback.onLogout(this.host.accountInfo.channel);
        }
        MpayApi.startAuthenticationActivty(this.host.activity, this.host.accountId, this.host.config, this.host.authCallback, 0);
        // The host is closed through a runnable posted 100 ms later, not right away, and only when
        // it is not already finishing.
        if(!host.isActivityFinishing()) {
            new Handler().postDelayed(new AuthRetryRunnable(this), 100);
        }
    }


}

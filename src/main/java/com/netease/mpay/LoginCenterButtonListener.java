/*
 * Opens the login center from the exit dialog. It picks one of two launch modes of
 * MpayLoginActionBarActivity from the stored device info and default account.
 */
package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;
import com.netease.mpay.widget.R;

class LoginCenterButtonListener extends ActionButtonListener {
    final ExitDialog host;

    LoginCenterButtonListener(ExitDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        AccountStore store = new AccountStore(host.activity);
        AccountStore.AccountRecord defaultUser = store.getDefaultAccount();
        AccountStore.DevInfo devInfo = store.getDevInfo();
        Intent i;
        // A missing device id or key, a missing default account, an account without auto login or
        // verification, or a login type for which isTypeSix is true all fall back to mode "0",
        // which passes a page URL. Only a complete, verified, auto-login account gets mode "1".
        if (devInfo == null || devInfo.devId == null || devInfo.devKeyBytes == null ||
                defaultUser == null || !defaultUser.autoLogin || !defaultUser.verified
                || AccountStore.AccountTypes.isTypeSix(defaultUser.loginType)) {

            Bundle params = new Bundle();

            params.putString("1", host.activity.getString(R.string.netease_mpay__login_center_game));
            params.putString("2", "http://games.example/sdk/v2/center.html");
            params.putSerializable("3", host.config);
            params.putString("4",host.gameId);

            i = MpayLoginActionBarActivity.getLaunchIntent(host.activity, "0", params);
            host.activity.startActivity(i);

        } else {

            Bundle params = new Bundle();
            // Mode "1" passes the game id under key "2", where mode "0" uses key "4".
            params.putString("0", "3");
            params.putString("1", host.activity.getString(R.string.netease_mpay__login_center_game));
            params.putString("2", host.gameId);
            params.putSerializable("3", host.config);
            i = MpayLoginActionBarActivity.getLaunchIntent(host.activity, "1", params);
            host.activity.startActivity(i);
        }
    }

}

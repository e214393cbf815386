/*
 * Handles the result of a LoginTask run for a stored account. On success it shows a welcome,
 * builds a User from the stored device id and the returned login data, and reports it through the
 * api's callback. On failure it shows a confirm dialog whose button, via ReloginDialogListener,
 * re-adds the account and retries.
 */
package com.netease.mpay;

import com.netease.mpay.widget.ConfirmDialog;

class ReloginCallback implements LoginTask.LoginCallback {
    final MpayApi api;
    final AccountStore.AccountRecord account;
    final AccountStore.DevInfo devInfo;
    final AccountStore store;
    final Integer accountId;

    ReloginCallback(MpayApi api, AccountStore.AccountRecord account,
                    AccountStore.DevInfo devInfo, AccountStore store,
                    Integer accountId) {
        this.api = api;
        this.account = account;
        this.devInfo = devInfo;
        this.store = store;
        this.accountId = accountId;
    }

    @Override
    public void onLoginSuccess(NeteaseApiClient.LoginUser loginUser) {
        // The welcome uses the stored account's id and login type, not the values returned in
        // loginUser.
        LoginController.showWelcome(api.activity, account.accountId, account.loginType);
        User user = new User(devInfo.devId, loginUser.id, loginUser.token, loginUser.loginType, loginUser.bindUserId);
        api.callback.onLoginSuccess(user);
    }

    @Override
    public void onLoginFail(String message) {
        // The button label means "log in again".
        new ConfirmDialog(api.activity).show(message, "重新登录", new ReloginDialogListener(this));
    }
}

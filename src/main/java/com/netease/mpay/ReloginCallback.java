package com.netease.mpay;

import com.netease.mpay.widget.ConfirmDialog;

class ReloginCallback implements LoginTask.LoginCallback {
    final MpayApi api;
    final AccountStore.AccountRecord loginRequest;
    final AccountStore.DevInfo requestInfo;
    final AccountStore requestHolder;
    final Integer accountId;

    ReloginCallback(MpayApi api, AccountStore.AccountRecord loginRequest,
                    AccountStore.DevInfo requestInfo, AccountStore requestHolder,
                    Integer accountId) {
        this.api = api;
        this.loginRequest = loginRequest;
        this.requestInfo = requestInfo;
        this.requestHolder = requestHolder;
        this.accountId = accountId;
    }

    @Override
    public void onLoginSuccess(NeteaseApiClient.LoginUser loginUser) {
        // The welcome uses the stored record's id and type, while the User is built from the
        // server's reply and the device id.
        LoginController.showWelcome(api.activity, loginRequest.accountId, loginRequest.loginType);
        User user = new User(requestInfo.devId, loginUser.id, loginUser.token, loginUser.loginType, loginUser.bindUserId);
        api.callback.onLoginSuccess(user);
    }

    @Override
    public void onLoginFail(String s) {
        // On failure the message is shown with a relogin button, and that button replays the login
        // through ReloginDialogListener.
        new ConfirmDialog(api.activity).show(s, "重新登录", new ReloginDialogListener(this));
    }
}

/*
 * Receives the result of the guest login started from the channel grid. On success it reports to
 * the controller's callback and closes the login activity; on failure it only shows the error and
 * keeps the screen open.
 */
package com.netease.mpay;

class ChannelLoginCallback implements GuestLoginHelper.GuestLoginCallback {
    final ChannelClickListener clickSource;

    ChannelLoginCallback(ChannelClickListener clickSource) {
        this.clickSource = clickSource;
    }

    @Override
    public void onLoginSuccess(NeteaseApiClient.GuestUser info) {
        // The logout for the previous channel is reported before the new login success, so the
        // caller sees the account switch first.
        if (clickSource.adapter.controller.isAccountChanged() && clickSource.adapter.controller.callback != null) {
            clickSource.adapter.controller.callback.onLogout(clickSource.adapter.controller.lastAccount.channel);
        }
        LoginController.showWelcome(clickSource.adapter.controller.activity, info.displayName, info.loginType);
        AccountStore.DevInfo devInfo = clickSource.adapter.controller.loginHelper.getDevInfo();
        // The User gets the device id from AccountStore and a null bind user id, because a guest
        // login returns none.
        if (clickSource.adapter.controller.callback != null)
        	clickSource.adapter.controller.callback.onLoginSuccess(new User(devInfo.devId, info.id, info.token, info.loginType, null));
        clickSource.adapter.controller.activity.finish();
    }

    @Override
    public void onLoginFailure(String error) {
        clickSource.adapter.controller.showMessage(error, 2000);
    }
}

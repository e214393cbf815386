/*
 * Receives the result of the login that the login button started for currentAccount. On success it
 * reports any account switch, shows a welcome, passes the new user to the caller's callback and
 * closes the activity. On failure it picks a recovery step based on the login type.
 */
package com.netease.mpay;

class UrsLoginCallback implements LoginTask.LoginCallback {
    final LoginController.LoginButtonListener parent;

    UrsLoginCallback(LoginController.LoginButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public void onLoginSuccess(NeteaseApiClient.LoginUser loginUser) {
        if (parent.controller.isAccountChanged() && parent.controller.callback != null) {
            parent.controller.callback.onLogout(parent.controller.lastAccount.channel);
        }
        LoginController.showWelcome(parent.controller.activity,
                        parent.controller.currentAccount.accountId,
                        parent.controller.currentAccount.loginType);
        if (parent.controller.callback != null) {
            parent.controller.callback.onLoginSuccess(new User(parent.controller.userInfo.devId, loginUser.id, loginUser.token, loginUser.loginType, loginUser.bindUserId));
        }
        parent.controller.activity.finish();
    }

    @Override
    public void onLoginFail(String error) {
        final AccountStore.AccountRecord account = parent.controller.loginHelper.findAccount(parent.controller.currentAccount.accountId,
        		parent.controller.currentAccount.loginType);
        //当账户为urs账户
        if (parent.controller.currentAccount.loginType == 1
                        && (account == null || account.token == null)) {
        	// A type 1 account with no stored record, or no stored token, reopens the URS form
        	// prefilled with the account id, with the error as its tip.
        	parent.controller.startUrsLogin(parent.controller.new UrsCredentials(error,parent.controller.currentAccount.accountId));
        } else if ((parent.controller.currentAccount.loginType == 2 || parent.controller.currentAccount.loginType==3)
                        && account == null) {
        	// A type 2 or 3 account missing from storage triggers a reload, which switches to the
        	// channel grid when no accounts remain; the error is then shown.
        	parent.controller.loadAccounts();
        	parent.controller.showMessage(error, 2000);
        } else {
        	// Any other failure only shows the error and keeps the current screen.
        	parent.controller.showMessage(error, 2000);
        }
    }
}

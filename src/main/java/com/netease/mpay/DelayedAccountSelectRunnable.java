/*
 * Runs after the short delay that PopupItemClickListener posts, and shows the account picked in
 * the popup as the chosen account. It looks the account up by name and type; if nothing matches,
 * showChosenAccount falls back to the first stored account.
 */
package com.netease.mpay;

class DelayedAccountSelectRunnable implements Runnable {
    final PopupItemClickListener listener;
    final String userName;
    final int loginType;

    DelayedAccountSelectRunnable(PopupItemClickListener listener, String userName, int loginType) {
        this.listener = listener;
        this.userName = userName;
        this.loginType = loginType;
    }

    @Override
    public void run() {
        AccountStore.AccountRecord selectedAccount = listener.controller.findAccount(userName, loginType);
        listener.controller.showChosenAccount(selectedAccount);
    }
}

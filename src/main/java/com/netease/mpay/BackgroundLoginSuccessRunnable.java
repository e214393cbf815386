/*
 * Delivers a background login on the Handler thread: the wrapped callback sees the user first,
 * then the api is told through notifyLogin.
 */
package com.netease.mpay;

class BackgroundLoginSuccessRunnable implements Runnable {
    final BackgroundAuthDispatcher outer;
    final User user;

    BackgroundLoginSuccessRunnable(BackgroundAuthDispatcher outer, User user) {
        this.outer = outer;
        this.user = user;
    }

    @Override
    public void run() {
        outer.callback.onLoginSuccess(user);
        outer.api.notifyLogin();
    }
}

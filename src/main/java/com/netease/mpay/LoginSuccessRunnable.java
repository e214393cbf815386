/*
 * Runs on the dispatcher's Handler thread: the wrapped callback receives the user before the api
 * is told through notifyLogin.
 */
package com.netease.mpay;

class LoginSuccessRunnable implements Runnable {
    final AuthenticationDispatcher outer;
    final User user;

    LoginSuccessRunnable(AuthenticationDispatcher outer, User user) {
        this.outer = outer;
        this.user = user;
    }

    @Override
    public void run() {
        outer.callback.onLoginSuccess(user);
        outer.api.notifyLogin();
    }
}

/*
 * The order is the reverse of login: the api records the logout through notifyLogout before the
 * wrapped callback receives the message.
 */
package com.netease.mpay;

class LogoutRunnable implements Runnable {
    final AuthenticationDispatcher outer;
    final String message;

    LogoutRunnable(AuthenticationDispatcher outer, String message) {
        this.outer = outer;
        this.message = message;
    }

    @Override
    public void run() {
        outer.api.notifyLogout();
        outer.callback.onLogout(message);
    }
}

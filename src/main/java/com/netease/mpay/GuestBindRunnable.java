/*
 * Posted by AuthenticationDispatcher; hands the newly bound guest user to the wrapped callback on
 * the handler's thread, without notifying the api.
 */
package com.netease.mpay;

class GuestBindRunnable implements Runnable {
    final AuthenticationDispatcher outer;
    final User user;

    GuestBindRunnable(AuthenticationDispatcher outer, User user) {
        this.outer = outer;
        this.user = user;
    }

    @Override
    public void run() {
        outer.callback.onGuestBindSuccess(user);

    }
}

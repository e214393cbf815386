/*
 * Runs on the dispatcher's Handler thread and hands the failure message to the wrapped background
 * callback, with no api notification.
 */
package com.netease.mpay;

class BackgroundLoginFailRunnable implements Runnable {
    final BackgroundAuthDispatcher outer;
    final String message;

    BackgroundLoginFailRunnable(BackgroundAuthDispatcher outer, String message) {
        this.outer = outer;
        this.message = message;
    }

    @Override
    public void run() {
        outer.callback.onLoginFail(message);
    }
}

/*
 * Posted by AuthenticationDispatcher; forwards onDialogFinish to the wrapped callback on the
 * handler's thread, without notifying the api.
 */
package com.netease.mpay;

class DialogFinishRunnable implements Runnable {
    final AuthenticationDispatcher outer;

    DialogFinishRunnable(AuthenticationDispatcher outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.callback.onDialogFinish();
    }
}

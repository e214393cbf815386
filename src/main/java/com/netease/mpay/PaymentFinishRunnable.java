/*
 * Executes on the PaymentDispatcher's Handler and forwards the result code, untouched, to the
 * wrapped payment callback.
 */
package com.netease.mpay;

class PaymentFinishRunnable implements Runnable {
    final PaymentDispatcher outer;
    final int code;

    PaymentFinishRunnable(PaymentDispatcher outer, int code) {
        this.outer = outer;
        this.code = code;
    }

    @Override
    public void run() {
        outer.callback.onFinish(code);
    }
}

/*
 * Moves the payment result onto the Handler's thread. onFinish posts a PaymentFinishRunnable that
 * hands the code, unchanged, to the wrapped callback.
 */
package com.netease.mpay;

import android.os.Handler;

class PaymentDispatcher implements PaymentCallback {
    final MpayApi api;
    final Handler handler;
    final PaymentCallback callback;

    PaymentDispatcher(MpayApi api, Handler handler, PaymentCallback callback) {
        this.api = api;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onFinish(int code) {
        handler.post(new PaymentFinishRunnable(this, code));
    }
}

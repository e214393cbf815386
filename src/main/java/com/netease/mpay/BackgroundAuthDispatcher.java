/*
 * Background-login counterpart of AuthenticationDispatcher. Both results are posted to the Handler
 * and delivered to the wrapped callback on its thread. Only success also calls api.notifyLogin,
 * from inside the posted runnable.
 */
package com.netease.mpay;

import android.os.Handler;

class BackgroundAuthDispatcher implements BackgroundAuthenticationCallback {
    final MpayApi api;
    final Handler handler;
    final BackgroundAuthenticationCallback callback;

    BackgroundAuthDispatcher(MpayApi api, Handler handler, BackgroundAuthenticationCallback callback) {
        this.api = api;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onLoginFail(final String message) {
        handler.post(new BackgroundLoginFailRunnable(this, message));
    }

    @Override
    public void onLoginSuccess(final User user) {
        handler.post(new BackgroundLoginSuccessRunnable(this, user));
    }
}

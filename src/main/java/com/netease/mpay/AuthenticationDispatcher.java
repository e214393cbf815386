/*
 * Relays each authentication event to the wrapped callback by posting a Runnable to the given
 * Handler, so the callback runs on that handler's thread and not on the caller's. The runnables
 * read api and callback back through this object; those for login and logout also notify the api.
 */
package com.netease.mpay;

import android.os.Handler;

class AuthenticationDispatcher implements AuthenticationCallback {
    final MpayApi api;
    final Handler handler;
    final AuthenticationCallback callback;

    AuthenticationDispatcher(MpayApi api, Handler handler, AuthenticationCallback callback) {
        this.api = api;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onDialogFinish() {
        handler.post(new DialogFinishRunnable(this));
    }

    @Override
    public void onGuestBindSuccess(final User newGuestUser) {
        handler.post(new GuestBindRunnable(this, newGuestUser));
    }

    @Override
    public void onLoginSuccess(final User user) {
        handler.post(new LoginSuccessRunnable(this, user));
    }

    @Override
    public void onLogout(final String message) {
        handler.post(new LogoutRunnable(this, message));
    }
}

/*
 * Same forwarding as LoginCallbackForwarder, used by LoginTask's third-party constructor: success
 * becomes a UserExt built with the task's device id, and failure forwards the message.
 */
package com.netease.mpay;

class LoginCallbackForwarderCompat implements LoginTask.LoginCallback {

    final LoginTask loginTask;
    final BackgroundAuthenticationCallback callback;

    LoginCallbackForwarderCompat(LoginTask loginTask, BackgroundAuthenticationCallback callback) {
        this.loginTask = loginTask;
        this.callback = callback;
    }

    public void onLoginSuccess(NeteaseApiClient.LoginUser loginUser) {
        // Passes null as the UserExt's final argument, as the other forwarder does.
        UserExt userExt = new UserExt(loginTask.session.devId, loginUser.id, loginUser.token, loginUser.loginType, loginUser.bindUserId, null);
        callback.onLoginSuccess(userExt);
    }

    public void onLoginFail(String err) {
        callback.onLoginFail(err);
    }
}

/*
 * Turns LoginTask results into BackgroundAuthenticationCallback calls, wrapping a successful login
 * user in a UserExt; failure messages pass through unchanged.
 */
package com.netease.mpay;

class LoginCallbackForwarder implements LoginTask.LoginCallback {

    final LoginTask loginTask;
    final BackgroundAuthenticationCallback callback;

    LoginCallbackForwarder(LoginTask loginTask, BackgroundAuthenticationCallback callback) {
        this.loginTask = loginTask;
        this.callback = callback;
    }

    public void onLoginSuccess(NeteaseApiClient.LoginUser loginUser) {
        // Session is read when the callback fires, so it reflects any device registration the task
        // made.
        UserExt userExt = new UserExt(loginTask.session.devId, loginUser.id, loginUser.token, loginUser.loginType, loginUser.bindUserId, null);
        callback.onLoginSuccess(userExt);
    }

    public void onLoginFail(String err) {
        callback.onLoginFail(err);
    }
}

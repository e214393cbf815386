/*
 * Cancels the login task when its progress dialog is cancelled, which makes LoginTask report
 * failure from onCancelled.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class LoginCancelListener implements DialogInterface.OnCancelListener {

    final LoginTask loginTask;

    LoginCancelListener(LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        loginTask.cancel(true);
    }
}

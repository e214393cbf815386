/*
 * Starts the helper's guest login task from the dialog button; as an AsyncTask, that task can
 * execute only once.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class RetryGuestLoginListener implements DialogInterface.OnClickListener {
    final GuestLoginHelper owner;

    RetryGuestLoginListener(GuestLoginHelper helper) {
        this.owner = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.loginTask.execute(new Integer[0]);
    }
}

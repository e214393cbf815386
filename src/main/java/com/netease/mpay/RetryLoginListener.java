/*
 * Dialog button handler for retrying after device login fails. It starts a new DeviceLoginTask on
 * the outer fragment because an AsyncTask instance can be executed only once.
 */
package com.netease.mpay;

import android.content.DialogInterface;

import com.netease.mpay.WeiboLoginFragment.DeviceLoginTask;

class RetryLoginListener implements DialogInterface.OnClickListener {
    final DeviceLoginTask task;

    RetryLoginListener(DeviceLoginTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.outer.new DeviceLoginTask().execute();
    }
}

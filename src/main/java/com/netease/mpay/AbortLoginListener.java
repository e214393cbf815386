/*
 * Dialog button handler for a failed device login. It ends the hosting activity with result code
 * 4, which it reaches through the task's outer fragment.
 */
package com.netease.mpay;

import android.content.DialogInterface;

import com.netease.mpay.WeiboLoginFragment.DeviceLoginTask;

class AbortLoginListener implements DialogInterface.OnClickListener {
    final DeviceLoginTask task;

    AbortLoginListener(DeviceLoginTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.outer.activity.setResult(4);
        task.outer.activity.finish();
    }
}

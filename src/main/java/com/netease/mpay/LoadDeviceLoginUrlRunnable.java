/*
 * Runnable posted after device registration succeeds. It loads the OAuth address built from the
 * game id and the device's id and key, then sets pageLoaded so the loading page does not start
 * another load.
 */
package com.netease.mpay;

import com.netease.mpay.NeteaseApiClient.DeviceInfo;
import com.netease.mpay.WeiboLoginFragment.DeviceLoginTask;

class LoadDeviceLoginUrlRunnable implements Runnable {
    final DeviceLoginTask task;
    final DeviceInfo info;

    LoadDeviceLoginUrlRunnable(DeviceLoginTask task, DeviceInfo info) {
        this.task = task;
        this.info = info;
    }

    @Override
    public void run() {
        task.outer.webView.loadUrl(task.outer.buildOAuthUrl(task.outer.gameId, info.id, info.key));
        task.outer.pageLoaded = true;
    }
}

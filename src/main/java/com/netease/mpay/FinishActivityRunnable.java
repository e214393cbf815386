/*
 * showChannelList posts this with a delay after it launches the separate login screen. When it
 * runs, it reports a logout if the stored default account changed, then closes this activity.
 */
package com.netease.mpay;

class FinishActivityRunnable implements Runnable {
    final LoginController controller;

    FinishActivityRunnable(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.isAccountChanged() && controller.callback != null) {
            controller.callback.onLogout(controller.lastAccount.channel);
        }
        controller.activity.finish();
    }
}

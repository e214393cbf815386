/*
 * Runnable posted after logout. It ends the page's activity with result code 3, reaching the page
 * through the listener.
 */
package com.netease.mpay;

class DelayedFinishRunnable implements Runnable {
    final LogoutConfirmListener listener;

    DelayedFinishRunnable(LogoutConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.page.activity.setResult(3);
        listener.page.activity.finish();
    }
}

/*
 * Closes the login center's host activity when run; the logout dialog posts it 100 ms after
 * restarting authentication.
 */
package com.netease.mpay;

class AuthRetryRunnable implements Runnable {
    final LogoutDialogClickListener listener;
    AuthRetryRunnable(LogoutDialogClickListener listener){
        this.listener=listener;
    }

    @Override
    public void run() {
        listener.host.closeActivity();
    }
}

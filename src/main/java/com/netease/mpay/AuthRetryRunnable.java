package com.netease.mpay;

class AuthRetryRunnable implements Runnable {
    final LogoutDialogClickListener outer;
    AuthRetryRunnable(LogoutDialogClickListener outer){
        this.outer=outer;
    }

    @Override
    public void run() {
        // Runs on the handler of the thread that posted it, 100 ms after the logout click.
        outer.host.closeActivity();
    }
}

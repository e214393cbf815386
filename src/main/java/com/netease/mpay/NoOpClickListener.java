/*
 * Dialog button handler that does nothing. It is used for the continue choice, so the login page
 * stays open.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final WeiboLoginFragment fragment;

    NoOpClickListener(WeiboLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

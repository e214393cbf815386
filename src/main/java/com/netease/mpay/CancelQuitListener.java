/*
 * Dialog button handler that confirms quitting the login web page. It ends the fragment's activity
 * with result code 4.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class CancelQuitListener implements DialogInterface.OnClickListener {
    final WeiboLoginFragment fragment;

    CancelQuitListener(WeiboLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // force quit
        fragment.activity.setResult(4);
        fragment.activity.finish();
    }
}

package com.netease.mpay;

import android.content.DialogInterface;

class TokenExpiredClickListener implements DialogInterface.OnClickListener {
    final UnionPayWebPage.OrderQueryTask task;

    TokenExpiredClickListener(UnionPayWebPage.OrderQueryTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.outer.navigator.finishWithLogout();
    }
}

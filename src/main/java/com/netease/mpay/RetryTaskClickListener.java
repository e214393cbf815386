package com.netease.mpay;

import android.content.DialogInterface;

class RetryTaskClickListener implements DialogInterface.OnClickListener {
    final AlipayPayActivity.PayVerifyTask outer;

    RetryTaskClickListener(AlipayPayActivity.PayVerifyTask outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A fresh task is built for the retry, because an AsyncTask instance can run only once.
        outer.outer.new PayVerifyTask(outer.outer.activity).execute();
    }
}

package com.netease.mpay;

import android.content.DialogInterface;

class RetryClickListener2 implements DialogInterface.OnClickListener {
    final UnionPayWebPage.OrderQueryTask task;

    RetryClickListener2(UnionPayWebPage.OrderQueryTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.outer.new OrderQueryTask(task.outer.activity).execute();
    }
}

package com.netease.mpay;

import android.app.Dialog;
import android.view.View;

class TaskLaunchClickListener implements View.OnClickListener {
    final AccountDialog owner;
    final String firstArg;
    final String secondArg;
    final String thirdArg;
    final Dialog dialog;

    TaskLaunchClickListener(AccountDialog owner, String firstArg, String secondArg, String thirdArg, Dialog dialog) {
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The task is started before the dialog is dismissed; the three strings go to the task
        // exactly as they were captured.
        owner.new CardSubmitTask(firstArg, secondArg, thirdArg).execute();
        dialog.dismiss();
    }
}

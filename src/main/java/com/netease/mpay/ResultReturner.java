/*
 * Ends the activity with a result code and, except in setResultAndFinish, an Intent whose "state"
 * extra carries a further status. Each method uses a fixed code: 1 for retry, 2 for
 * finishWithState, 6 for logout and 3 for finishWithResultState.
 */
package com.netease.mpay;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.netease.mpay.widget.ConfirmDialog;

public class ResultReturner {

    FragmentActivity activity;
    ConfirmDialog dialogHelper;
    Resources resources;

    public ResultReturner(FragmentActivity activity) {
        this.activity = activity;

        this.dialogHelper = new ConfirmDialog(this.activity);
        this.resources = this.activity.getResources();
    }

    public void finishWithRetry() {
        Intent intent = new Intent();
        intent.putExtra("state", 2);
        // finishWithRetry and finishWithLogout both fix state at 2 and differ only in their result
        // code.
        activity.setResult(1, intent);
        activity.finish();
    }

    public void finishWithState(int state) {
        Intent intent = new Intent();
        intent.putExtra("state", state);
        activity.setResult(2, intent);
        activity.finish();
    }

    public void finishWithLogout() {
        Intent intent = new Intent();
        intent.putExtra("state", 2);
        activity.setResult(6, intent);
        activity.finish();
    }

    public void finishWithResultState(int state) {
        Intent intent = new Intent();
        intent.putExtra("state", state);
        activity.setResult(3, intent);
        activity.finish();
    }

    /**
     * Sets only the result code with no Intent, so the caller receives null data.
     */
    public void setResultAndFinish(int result) {
        activity.setResult(result);
        activity.finish();
    }

}

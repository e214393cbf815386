/*
 * Dialog click listener that finishes the given activity whichever button was pressed, making the
 * button an exit action.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

    final Activity activity;

    ExitClickListener(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.finish();
    }
}

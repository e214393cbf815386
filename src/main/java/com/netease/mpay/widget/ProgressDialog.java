/*
 * Builds a styled Dialog through a static factory. The content layout is set first so that the
 * message view can be found by id. Touches outside the dialog never close it, even when the back
 * key is allowed to cancel it.
 */
package com.netease.mpay.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * A dialog that shows a layout with a message while a task runs.
 */
public class ProgressDialog extends Dialog {

    private ProgressDialog(Context context) {
        super(context, R.style.NeteaseMpay_AlertDialog);
    }

    /**
     * textId must name a TextView inside layout, or the cast or setText fails. cancelable governs
     * the back key, and listener runs only when the dialog is cancelled.
     */
    public static ProgressDialog createProgressDialog(Context context, int layout, int textId, String message,
                                                      boolean cancelable, DialogInterface.OnCancelListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setContentView(layout);
        ((TextView) dialog.findViewById(textId)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(listener);
        return dialog;
    }
}

/*
 * Dialog button handler that starts guest account binding through the api, whichever button index
 * it is attached to.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class GuestBindDialogListener implements DialogInterface.OnClickListener {
    final MpayApi api;

    GuestBindDialogListener(MpayApi api) {
        this.api = api;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        api.bindGuestUser();
    }
}

/*
 * Opens the regular authentication activity with the helper's game id, config, callback and login
 * type, but only when the helper shows no progress dialog.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class OtherLoginClickListener implements DialogInterface.OnClickListener {
    final GuestLoginHelper owner;

    OtherLoginClickListener(GuestLoginHelper helper) {
        this.owner = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!owner.showProgress) {
            MpayApi.startAuthenticationActivty(owner.activity, owner.account, owner.config, owner.callback, owner.loginType);
        }
    }
}

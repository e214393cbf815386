/*
 * Dialog button handler that calls finishWithLogout on the given ResultReturner; UnionPayWebPage
 * uses it for the token-expired dialog.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class TokenExpiredClickListener implements DialogInterface.OnClickListener {
    final ResultReturner navigator;

    TokenExpiredClickListener(ResultReturner navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        navigator.finishWithLogout();
    }
}

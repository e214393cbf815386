/*
 * Handles a tap on the cancel-login button: it reports a logout for the channel of the account
 * from before this screen opened, but only if the stored default account has changed. It then
 * signals that the dialog finished and closes the activity as cancelled.
 */
package com.netease.mpay;

import android.app.Activity;
import android.view.View;

class CancelLoginListener  implements View.OnClickListener {
    final LoginController controller;

    CancelLoginListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(final View v) {
        if (controller.isAccountChanged() && controller.callback != null) {
            controller.callback.onLogout(controller.lastAccount.channel);
        }
        if (controller.callback != null) {
            controller.callback.onDialogFinish();
        }
        controller.activity.setResult(Activity.RESULT_CANCELED);
        controller.activity.finish();
    }
}

/*
 * Closes the exit dialog's host activity as cancelled. It may first record a tracking event, then
 * flushes the tracker and finishes the activity. Last it notifies the dialog callback and the
 * static exit listener.
 */
package com.netease.mpay;

import android.app.Activity;
import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;
import com.netease.mpay.widget.PayTracker;

class CloseButtonListener extends ActionButtonListener {
    final ExitDialog host;

    CloseButtonListener(ExitDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (host.settings.statsEnabled && host.accounts != null && host.accounts.size() > 0) {
            // The event name depends on whether exactly one account is stored.
            PayTracker.getInstance(host.activity, AppConfig.appSecret).trackEvent(host.activity, host.settings.gameAlias, host.account.channel, host.account.accountId, host.account.loginType, host.accounts.size() == 1 ? "tctc_1" : "tctc_2", "tc", true);
        }
        PayTracker.getInstance(host.activity, AppConfig.appSecret).flush(host.activity);
        host.activity.setResult(Activity.RESULT_CANCELED);
        host.activity.finish();

        if (host.callback != null) {
            host.callback.onDialogFinish();
        }

        if (ExitDialog.exitListener != null) {
            ExitDialog.exitListener.onExit();
            // Cleared after the call so the static listener fires at most once.
            ExitDialog.exitListener = null;
        }
    }


}

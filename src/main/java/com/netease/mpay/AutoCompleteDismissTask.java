/*
 * Periodic task that keeps the account field's suggestion dropdown closed for a limited time after
 * startTime. It stops after timeoutMillis, or once a popup that was seen showing has closed.
 */
package com.netease.mpay;

import android.os.SystemClock;

import com.netease.mpay.widget.PeriodicTasks.PeriodicTask;

class AutoCompleteDismissTask extends PeriodicTask {
    private boolean dismissed = false;
    private boolean popupShown = false;
    final UrsBindLoginPage page;
    final long startTime;
    final long timeoutMillis;

    AutoCompleteDismissTask(UrsBindLoginPage page, long startTime, long timeoutMillis) {
        this.page = page;
        this.startTime = startTime;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    protected long getIntervalMillis() {
        // Polling is fastest at first: 1 ms within 25 ms of the start, 3 ms until 100 ms, then 6
        // ms. For example, at 50 ms elapsed the next tick comes in 3 ms.
        if (SystemClock.elapsedRealtime() - this.startTime < 25) {
            return 1;
        } else if (SystemClock.elapsedRealtime() - this.startTime < 100) {
            return 3;
        }
        return 6;
    }

    @Override
    protected boolean isFinished() {
        return SystemClock.elapsedRealtime() - this.startTime > this.timeoutMillis || dismissed;
    }

    @Override
    protected void onTick() {
        // The task counts as dismissed only after a popup was seen showing and later not showing.
        // Every tick still calls dismissDropDown.
        if (page.ursInput.isPopupShowing()) {
            popupShown = true;
        } else if (popupShown) {
            dismissed = true;
        }
        page.ursInput.dismissDropDown();
    }
}

package com.netease.mpay.widget;

import android.os.Handler;
import android.os.Looper;

public class PeriodicTasks {

    /**
     * Runs onTick on the UI thread every getIntervalMillis() ms until isFinished(). Creating the task
     * starts it; the first tick is posted, so it runs after the subclass has set its fields.
     */
    public static abstract class PeriodicTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        protected PeriodicTask() {
            // Posted rather than run, so no abstract method is called during construction.
            handler.post(this);
        }

        @Override
        public void run() {
            // Checked before every tick. Once finished, the task is not posted again and stops.
            if (!isFinished()) {
                onTick();
                // The interval counts from the end of onTick, so a slow tick delays the ones after
                // it.
                handler.postDelayed(this, getIntervalMillis());
            }
        }

        protected abstract boolean isFinished();

        protected abstract void onTick();

        protected abstract long getIntervalMillis();
    }
}

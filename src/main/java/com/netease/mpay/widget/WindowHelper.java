package com.netease.mpay.widget;

import android.app.Activity;
import android.view.WindowManager;

public class WindowHelper {

    /**
     * Called once a web page has set its content: the window shrinks above the soft keyboard, so the
     * page's form fields stay in sight.
     */
    public static void setup(Activity activity) {
        // The window resizes rather than pans, so the page's layout gets the reduced height.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Hides the status bar; AlipayPayActivity.setNotFullscreen undoes it.
     */
    public static void setFullscreen(Activity activity) {
        // The mask equals the value, so only the fullscreen bit changes and other window flags are
        // kept.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class ApiConfig {

    /**
     * Base of the pages' click listeners: each subclass implements onClick(View) itself.
     */
    public static abstract class ActionButtonListener implements View.OnClickListener {
    }

    /**
     * True when the activity's window hides the status bar.
     */
    public static boolean isFullscreen(Activity activity) {
        // Tests only the window's FLAG_FULLSCREEN bit; system UI visibility flags are not
        // consulted.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static void hideSoftInput(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard even if it was shown explicitly. windowToken must come from a
        // view in this activity's window.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }
}

package com.netease.mpay.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

/**
 * Stands in for the SDK's repackaged appcompat ActionBarActivity, which no registry serves:
 * a FragmentActivity whose support action bar is the window's own action bar.
 */
public class ActionBarActivity extends FragmentActivity {

    /**
     * Returns the platform ActionBar, which is null when the window's theme has no action bar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}

package com.netease.mpay.widget;

import android.view.View;

/**
 * A view together with the size it is to be shown at (a pixel size, MATCH_PARENT or WRAP_CONTENT).
 */
public interface ViewProvider {
    /**
     * DialogBuilder calls this twice, so it must return the same view each time.
     */
    View getView();

    int getWidth();

    int getHeight();
}

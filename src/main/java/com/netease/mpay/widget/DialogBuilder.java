package com.netease.mpay.widget;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Shows a provided view for a few seconds in a window of its own, not bound to the activity, so it
 * stays on screen after the activity that showed it finishes.
 */
public class DialogBuilder {
    private final Toast toast;

    public DialogBuilder(Activity activity) {
        // The application context, so the toast holds no reference to the activity and can outlive
        // it.
        toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void setView(ViewProvider provider) {
        FrameLayout frame = new FrameLayout(provider.getView().getContext());
        // The provider's size becomes the view's layout params inside the frame.
        frame.addView(provider.getView(), provider.getWidth(), provider.getHeight());
        toast.setView(frame);
    }

    public void show() {
        toast.show();
    }
}

/*
 * Switches from the saved accounts to the channel grid, then shows the back button, which
 * showChannelList itself hides, so the user can return.
 */
package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;

class OtherLoginListener extends ActionButtonListener {
    final LoginController controller;

    OtherLoginListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(final View v) {
        controller.showChannelList();
        controller.backButton.setVisibility(View.VISIBLE);
    }
}

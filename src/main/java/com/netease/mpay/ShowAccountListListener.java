/*
 * Handler for the back button: it returns from the channel grid to the saved-account view, which
 * hides the back button again.
 */
package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;

class ShowAccountListListener extends ActionButtonListener {
    final LoginController controller;

    ShowAccountListListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(final View v) {
        controller.showAccountList();
    }
}

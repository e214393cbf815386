package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;

class BackButtonListener2 extends ActionButtonListener {
    final LoginController controller;

    BackButtonListener2(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(final View v) {
        // Goes from the channel picker back to the saved account list.
        controller.showAccountList();
    }
}

package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;

/**
 * Opens the web bind page (WebLoginPage), passing the game id and config under keys "0" and "1".
 * The result comes back under request code 1.
 */
class RegisterClickHandler extends ActionButtonListener {
    final UrsBindLoginPage page;

    RegisterClickHandler(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // Page "4" is launched with no extras; the game id and config are added below.
        Intent intent = MpayLoginActionBarActivity.getLaunchIntent(page.activity,
                "4", null);
        Bundle bundle = new Bundle();
        bundle.putString("0", page.gameId);
        bundle.putSerializable("1", page.config);
        intent.putExtras(bundle);
        // Request code 1 lets the page's onActivityResult tell this result apart from others.
        page.activity.startActivityForResult(intent, 1);
    }
}

package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;

/**
 * Opens the help screen, passing bindSource and config under keys "0" and "1". The result comes
 * back under request code 1.
 */
class RegisterClickHandler extends ActionButtonListener {
    final UrsBindLoginPage page;

    RegisterClickHandler(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        Intent createPlatformIntent = MpayLoginActionBarActivity.getLaunchIntent(page.activity,
                "4", null);
        Bundle bundle = new Bundle();
        bundle.putString("0", page.gameId);
        bundle.putSerializable("1", page.config);
        createPlatformIntent.putExtras(bundle);
        page.activity.startActivityForResult(createPlatformIntent, 1);
    }
}

/*
 * Click handler that opens the forget-password web page in a new login activity and expects the
 * result under request code 2.
 */
package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.mpay.widget.R;

class BindForgetPasswordClickListener implements View.OnClickListener {
    final UrsBindLoginPage page;

    BindForgetPasswordClickListener(UrsBindLoginPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        Intent intent = MpayLoginActionBarActivity.getLaunchIntent(page.activity,
                "0", null);
        // Bundle keys: "0" holds "1", "1" the page title, "2" the page address and "3" the
        // serialized config.
        Bundle bundle = new Bundle();
        bundle.putString("0", "1");
        bundle.putString("1", page.resources.getString(R.string.netease_mpay__login_forget_password_title));
        bundle.putString("2", "https://account.example/reg/reg_mob2_retake_pw.jsp");
        bundle.putSerializable("3", page.config);
        intent.putExtras(bundle);
        page.activity.startActivityForResult(intent, 2);
    }
}

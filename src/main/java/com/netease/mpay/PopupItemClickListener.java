/*
 * Handles a tap on an account row in the popup. It closes the popup, reads the name and type back
 * from the row's text views, and selects that account 60 ms later through
 * DelayedAccountSelectRunnable.
 */
package com.netease.mpay;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.netease.mpay.widget.R;

class PopupItemClickListener implements AdapterView.OnItemClickListener {
    final LoginController controller;

    PopupItemClickListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if ((controller.userListPopup != null) && controller.userListPopup.isShowing()) {
            controller.userListPopup.dismiss();
        }
        TextView nameView = (TextView) view.findViewById(R.id.netease_mpay__login_username);
        TextView typeView = (TextView) view.findViewById(R.id.netease_mpay__login_type);
        String name = nameView.getText().toString();
        // The type text comes from bindAccountItem; for example, "3" parses to 3.
        int type = Integer.valueOf(typeView.getText().toString());
        // 延时选择帐号
        new Handler().postDelayed(new DelayedAccountSelectRunnable(this, name, type), 60);
    }
}

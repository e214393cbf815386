/*
 * Deletes the account shown in one row of the account popup. It closes the popup and reads the
 * row's name and login type from the row's text views. It then drops the matching record from the
 * in-memory list and starts RemoveAccountTask to remove it from storage and log its session out.
 * Finally the screen falls back to the channel list when no accounts remain, and otherwise selects
 * the first remaining account.
 */
package com.netease.mpay;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.widget.R;

class DeleteAccountListener implements View.OnClickListener {
    final LoginController controller;

    DeleteAccountListener(LoginController controller) {
        this.controller = controller;
    }
    @Override
    public void onClick(View v) {
        if ((controller.userListPopup != null) && controller.userListPopup.isShowing()) {
            controller.userListPopup.dismiss();
        }
        final LinearLayout container = (LinearLayout) v
                        .getParent();
        final TextView nameView = (TextView) container
                        .findViewById(R.id.netease_mpay__login_username);
        final TextView typeView = (TextView) container
                        .findViewById(R.id.netease_mpay__login_type);
        final String deleteName = nameView.getText().toString();
        // bindAccountItem writes the login type into this view as text, for example "2", which is
        // parsed back to an int here.
        final int deleteType = Integer.valueOf(typeView.getText().toString());
        final AccountStore.AccountRecord deleteAccount = controller.findAccount(deleteName, deleteType);
        if (deleteAccount != null) {
        	controller.accountList.accounts.remove(deleteAccount);
        	controller.new RemoveAccountTask(deleteAccount, controller.loginHelper.getDevInfo(), false).execute(new Void[0]);
  
        }
        if (controller.accountList.accounts.size() < 1) {
        	controller.showChannelList();
        } else if (deleteAccount.loginType == 2 && OrientationUtil.isGuestLoginOffered(controller.config.mLoginOptions, controller.loginChannel)) {
			controller.showChosenAccount(null);
		} else {
			controller.showChosenAccount(null);
		}
    }
}

/*
 * Adapts the popup list's generic item binding to the controller: each row's data is cast to an
 * account record and filled in by bindAccountItem.
 */
package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ListHelper;

class PopupItemBinder implements ListHelper.ItemAdapter.ItemBinder {
    final LoginController controller;

    PopupItemBinder(LoginController controller) {
        this.controller = controller;
    }

    public void bindAccount(View v, AccountStore.AccountRecord data, int position) {
        controller.bindAccountItem(v, data);
    }

    @Override
    public void bind(View v, Object data, int position) {
        bindAccount(v, (AccountStore.AccountRecord) data, position);
    }
}

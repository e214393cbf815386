/*
 * Click handler for one denomination cell. It reads the amount at its position, reports it to the
 * dialog's listener, then dismisses the dialog.
 */
package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ApiConfig;

class DenominationItemClickListener extends ApiConfig.ActionButtonListener {
    final DenominationDialog.DenominationAdapter adapter;
    final int position;

    DenominationItemClickListener(DenominationDialog.DenominationAdapter adapter, int position) {

        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The listener runs before dismiss, while the dialog is still showing.
        adapter.outer.listener.onSelected(adapter.denominations[position]);
        adapter.outer.dialog.dismiss();
    }

}

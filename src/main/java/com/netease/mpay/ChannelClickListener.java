/*
 * Sends a tap on one channel icon in the channel grid to the matching login flow on the
 * controller. It reads the ChannelItem that ChannelAdapter.getView stored as the icon's tag and
 * chooses the flow from its channelType.
 */
package com.netease.mpay;

import android.view.View;

class ChannelClickListener implements View.OnClickListener {
    final LoginController.ChannelAdapter adapter;

    ChannelClickListener(LoginController.ChannelAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        final LoginController.ChannelItem channel = (LoginController.ChannelItem) v.getTag();
        switch (channel.channelType) {
            case LoginController.VISITOR_ITEM: 
                final ChannelLoginCallback loginCallback = new ChannelLoginCallback(this);
				adapter.controller.loginWithCallback(loginCallback);
				break;
            case LoginController.URS_ITEM:
            		adapter.controller.startUrsLogin(null);
            		break;
            case LoginController.WEIBO_ITEM:
            		adapter.controller.openLoginActionBar(adapter.controller.productId);
            		break;
            // Unknown channel types are ignored, so a new ChannelItem type does nothing until it
            // has a case here.
            default:
            		break;
        }
    }
}

/*
 * Runnable posted when stored device info already has an id and key. It loads the OAuth address
 * from them and sets pageLoaded, so a later finish of the loading page does not queue a second
 * load.
 */
package com.netease.mpay;

import com.netease.mpay.AccountStore.DevInfo;
import com.netease.mpay.WeiboLoginFragment.OAuthWebViewClient;

class LoadOAuthUrlRunnable implements Runnable {
    final OAuthWebViewClient client;
    final DevInfo devInfo;

    LoadOAuthUrlRunnable(OAuthWebViewClient client, DevInfo devInfo) {
        this.client = client;
        this.devInfo = devInfo;
    }

    @Override
    public void run() {
        client.outer.webView.loadUrl(client.outer.buildOAuthUrl(client.outer.gameId, devInfo.devId, devInfo.devKeyBytes));
        client.outer.pageLoaded = true;
    }
}

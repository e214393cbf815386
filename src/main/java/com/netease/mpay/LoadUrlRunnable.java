/*
 * Loads the order page into the delegate's web view from a posted callback, then sets the client's
 * page state to 2 (order page).
 */
package com.netease.mpay;

class LoadUrlRunnable implements Runnable {
    final PayResultDelegate.PayWebViewClient client;

    LoadUrlRunnable(PayResultDelegate.PayWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.outer.webView.loadUrl(client.outer.buildOrderUrl(client.outer.gameId, client.outer.orderId, client.outer.userId, client.outer.token));
        client.pageState = 2;
    }
}

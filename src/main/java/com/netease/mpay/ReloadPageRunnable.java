/*
 * Delayed task that loads the client's payment URL into the web view and then marks the client's
 * page as external.
 */
package com.netease.mpay;

import android.webkit.WebView;

class ReloadPageRunnable implements Runnable {
    final EcardPayActivity.PayWebViewClient client;
    final WebView webView;

    ReloadPageRunnable(EcardPayActivity.PayWebViewClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.loadUrl(client.url);
        client.externalPage = true;
    }
}

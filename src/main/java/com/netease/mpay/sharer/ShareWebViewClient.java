/*
 * Keeps every link the page follows inside the same WebView by loading it there and returning
 * true, so no other app is asked to open it.
 */
package com.netease.mpay.sharer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ShareWebViewClient extends WebViewClient {
    final WebShareActivity owner;
    final WebView webView;

    ShareWebViewClient(WebShareActivity owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        webView.loadUrl(url);
        return true;
    }
}

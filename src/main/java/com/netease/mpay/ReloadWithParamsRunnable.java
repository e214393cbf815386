/*
 * Builds the login URL with game_id, device_id and a fixed cv value, then loads it in the
 * delegate's WebView.
 */
package com.netease.mpay;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.netease.mpay.widget.HttpClient2;

class ReloadWithParamsRunnable implements Runnable {

    final WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask owner;
    final ResultHolder.Result result;

    ReloadWithParamsRunnable(WebLoginDelegate.LoginWebViewClient.PostLoadLoginTask owner, ResultHolder.Result result) {
        this.owner = owner;
        this.result = result;
    }

    public void run() {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("game_id", owner.getClient().getDelegate().gameId));
        // result.data is the device id string returned by PostLoadLoginTask.
        pairs.add(new BasicNameValuePair("device_id", (String) result.data));
        pairs.add(new BasicNameValuePair("cv", "a1.13.3"));
        String url = owner.getClient().getDelegate().url;
        // A URL that already has a query gets the pairs after "&", otherwise after "?".
        if (owner.getClient().getDelegate().url.contains("?")) {
            url += "&" + HttpClient2.buildQuery(pairs);
        } else {
            url += "?" + HttpClient2.buildQuery(pairs);
        }
        // Set before loading so that onPageFinished clears history once and starts no further
        // device-info task.
        owner.getClient().loadStage = 2;
        owner.getClient().getDelegate().webView.loadUrl(url);
    }
}

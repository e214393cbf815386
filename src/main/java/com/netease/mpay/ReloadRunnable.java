/*
 * Builds the register page URL from the game id, the device id carried in a successful load
 * result, and the default account's channel and token, then loads that URL into the page's
 * WebView.
 */
package com.netease.mpay;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.netease.mpay.widget.HttpClient2;

class ReloadRunnable implements Runnable {
    final WebLoginPage.UrlWebViewClient.LoadInfoTask task;
    final ResultHolder.Result result;

    ReloadRunnable(WebLoginPage.UrlWebViewClient.LoadInfoTask task, ResultHolder.Result result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        String url = AppConfig.serviceBaseUrl + "/register";
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("game_id", task.client.page.gameId));
        list.add(new BasicNameValuePair("device_id", (String) result.data));
        list.add(new BasicNameValuePair("bind_user_id", task.client.page.bindInfo.channel));
        list.add(new BasicNameValuePair("bind_token", task.client.page.bindInfo.token));
        list.add(new BasicNameValuePair("cv", "a1.13.3"));
        // The base URL may already hold a query string, so the parameters are joined with & in
        // that case and with ? otherwise.
        if(url.contains("?")){
            url += "&" + HttpClient2.buildQuery(list);
        }else{
            url += "?" + HttpClient2.buildQuery(list);
        }

        // State must become 2 before loading, or onPageFinished would start yet another load task
        // when this page completes.
        task.client.state = 2;
        task.client.page.webView.loadUrl(url);
    }
}

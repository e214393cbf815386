/*
 * Shows an http or https page from the intent's url extra in a full-screen WebView with JavaScript
 * on and file access off. A missing intent or an unusable url finishes the screen before any view
 * is created. The action bar's home button also finishes it.
 */
package com.netease.mpay.sharer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.mpay.ActivityHandler;
import com.netease.mpay.widget.R;

public class WebShareActivity extends ActivityHandler {

    public WebShareActivity(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        if (intent == null) {
            onFinish();
            return;
        }

        String url = intent.getStringExtra("url");
        // Null and any non-web scheme, such as file, are rejected here, so the first loadUrl only
        // ever sees http or https.
        if (!isWebUrl(url)) {
            onFinish();
            return;
        }

        WebView webView = new WebView(activity);
        activity.setContentView(webView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setActionBarTitle(activity.getString(R.string.netease_mpay__share_share));

        webView.setWebViewClient(new ShareWebViewClient(this, webView));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);

        webView.loadUrl(url);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        // The comparison ignores case, so HTTPS passes too; a url without a scheme parses to a
        // null scheme and fails.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}

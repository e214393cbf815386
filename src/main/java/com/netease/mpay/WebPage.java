/*
 * Shows a single url from the intent in a JavaScript-enabled web view and finishes at once if that
 * url is missing. onPostCreate reads the extras and sets up the layout and title. It then attaches
 * a ShareActivityHost client, a title-updating chrome client and a download listener before
 * loading the url. Back steps through the web history and closes the activity when there is none,
 * while the up button closes it directly.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.R;
import com.netease.mpay.widget.WindowHelper;

/**
 * Shows one url in a web view, with title, config and game id taken from intent extras "1" to
 * "4".
 */
public class WebPage extends ActivityHandler {

    private String title;
    private String url;
    private String gameId;
    private MpayConfig config;

    /**
     * Set in onPostCreate only after the url check has passed.
     */
    private WebView webView;

    public WebPage(FragmentActivity activity) {
        super(activity);
    }

    private void setupActionBarTitle() {
        super.setActionBarTitle(title);
    }

    /**
     * Unlike TabWebPage, leaving sets no result code; back walks the web history before it closes
     * anything.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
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
        Intent i = activity.getIntent();
        config = (MpayConfig) i.getSerializableExtra("3");
        // The config is optional, and orientation is set only when one is given, before the url
        // check.
        if(config != null) {
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }

        url = i.getStringExtra("2");
        // Without a url there is nothing to show, so the activity finishes before the base
        // onPostCreate or any layout setup runs.
        if (url == null) {
            activity.finish();
            return;
        }
        title = i.getStringExtra("1");
        gameId = i.getStringExtra("4");
        super.onPostCreate(savedInstanceState);

        activity.setContentView(R.layout.netease_mpay__login_web_page);
        WindowHelper.setup(activity);
        setupActionBarTitle();

        webView = (WebView) activity.findViewById(R.id.netease_mpay__login_web_page);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The game id from extra "4" is handed to the client and may be null.
        webView.setWebViewClient(new ShareActivityHost(activity, gameId));
        webView.setWebChromeClient(new ActivityTitleClient());
        webView.setDownloadListener(new ViewDownloadListener());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean handleBackPressed() {
        goBackOrFinish();
        return true;
    }

    /**
     * Each page title replaces the extra "1" title in the action bar; the cast requires activity
     * to be an ActionBarActivity.
     */
    private class ActivityTitleClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            ((ActionBarActivity) activity).getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Opens the download url in an outside app and logs when none can handle it.
     */
    private class ViewDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ErrorLogger.logException(e);
            }
            // Unlike goBackOrFinish, a download only steps back when history exists and never
            // finishes the activity.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    }
}

/*
 * Hosts a web view for one points tab: it first shows a local loading page, then gets a session
 * url from the server and loads it. Intent extras give the game id, the tab key, the title, the
 * config and an optional ready-made url. PointsWebViewClient drives the load in two stages through
 * loadStage and the shared redirectUrl field, while PointsTask fetches the url off the main
 * thread. A login-failed url met while the tab is shown starts a new fetch with the id and query
 * parsed from it. The activity ends with result 2 when cancelled and 3 when the login is missing
 * or rejected.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;
import com.netease.mpay.widget.WindowHelper;

public class TabWebPage extends ActivityHandler {

    /**
     * Set in onPostCreate and null until then, which is why onDestroy checks it.
     */
    WebView webView;
    private MpayConfig config;
    private ConfirmDialog dialogHelper;
    private String gameId;
    private String tabKey;
    private String title;
    private NeteaseApiClient apiClient;

    private Resources resources;

    /**
     * Url to load once the placeholder page has finished; it starts from extra "4" and is replaced
     * by each successful PointsTask result.
     */
    String redirectUrl;

    public TabWebPage(FragmentActivity activity) {
        super(activity);
    }

    private void setupActionBarTitle() {
        super.setActionBarTitle(title);
    }

    /**
     * Steps back in the web history, or ends as cancelled when there is no history or when the
     * previous entry is the local loading page.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            WebBackForwardList list = webView.copyBackForwardList();
            WebHistoryItem previous = list.getItemAtIndex(list.getCurrentIndex() - 1);
            String url = previous.getUrl();
            // going back would only show the loading placeholder, so leave instead
            if ("file:///android_asset/netease_mpay/loading.html".equals(url)) {
                finishAsCancelled();
            } else {
                webView.goBack();
            }
        } else {
            finishAsCancelled();
        }
    }

    /**
     * Result code 2 marks a cancel; back with no usable history, the up button and missing extras
     * all end here.
     */
    final void finishAsCancelled() {
        activity.setResult(2);
        activity.finish();
    }

    /**
     * Result code 3 tells the caller that the stored login is missing or was rejected.
     */
    private void finishWithAuthFailure() {
        activity.setResult(3);
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 100 coming back with result 100 means a share code was copied, which is
            // confirmed with a message; any other result passes silently.
            case 100 :
                if (resultCode == 100) {
                    dialogHelper.show(activity.getString(R.string.netease_mpay__share_with__code_copied));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishAsCancelled();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the two-stage load: stage 1 waits for the placeholder page to finish, and stage 2 shows
     * the session url and watches for login-failed urls.
     */
    class PointsWebViewClient extends ShareActivityHost {
        final TabWebPage page = TabWebPage.this;

        /**
         * Makes sure the history is cleared only once, on the first page that finishes in stage 2.
         */
        boolean pageCleared = false;
        /**
         * 1 while the placeholder is showing and 2 once a session url has been loaded; nothing
         * sets it back to 1.
         */
        int loadStage = 1;
        
        public PointsWebViewClient() {
            super(TabWebPage.this.activity, TabWebPage.this.gameId);
        }

        /**
         * Returns true, after starting a PointsTask, only for a login-failed url met in stage 2.
         * The id and query parsed from that url become the task's tab key and extra, so a fresh
         * session url is requested for that target.
         */
        private boolean tryStartPointsTask(WebView view, String urlStr) {
            JsCommandHandler jsHandler = mode;
            if (!jsHandler.isLoginFailedUrl(urlStr)) {
                return false;
            }
            if (loadStage != 2) {
                return false;
            }

            String outgoingId = jsHandler.extractLoginFailedId(urlStr);
            String query = jsHandler.extractQuery(urlStr);
            new PointsTask(outgoingId, query).execute();

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String urlStr) {
            super.onPageFinished(view, urlStr);
            if (TabWebPage.this.activity.isFinishing()) {
                return;
            }
            // Clearing history on the first stage 2 page drops the placeholder from the back list.
            if (loadStage == 2 && !pageCleared) {
                view.clearHistory();
                pageCleared = true;
            }
            switch (loadStage) {
                case 2 :
                    //displaying loaded URLStr.
                    break;
                default :
                    // In stage 1 the finished page is the placeholder: with no url yet, a
                    // PointsTask fetches one for the tab; otherwise the stage moves to 2 and the
                    // url is loaded.
                    if (TabWebPage.this.redirectUrl == null) {
                        // Null arguments make the task fall back to the name derived from the
                        // page's tab key.
                        new PointsTask(null, null).execute();
                    } else {
                        loadStage = 2;
                        TabWebPage.this.webView.loadUrl(TabWebPage.this.redirectUrl);
                    }
                    break;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ErrorLogger.logMessage("onPageStarted urlStr : " + url);
            // Urls taken by handleUrl or turned into a session fetch are stopped so the web view
            // does not go on loading them.
            if (handleUrl(view, url)) {
                view.stopLoading();
            } else if (tryStartPointsTask(view, url)) {
                view.stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // No error display is shown once the activity is finishing.
            if (TabWebPage.this.activity.isFinishing()) {
                return;
            }
            WebViewErrorHandler.showLoadErrorWithMessage(TabWebPage.this.activity, view, errorCode, description, failingUrl,
                    resources.getString(R.string.netease_mpay__login_points_failed_get_session_act_abort));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // While finishing, false lets the web view load the url itself without any handling.
            if (TabWebPage.this.activity.isFinishing()) {
                return false;
            }
            if (handleUrl(view, urlStr)) {
                return true;
            }
            if (tryStartPointsTask(view, urlStr)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, urlStr);
        }

        /**
         * Maps the page's tab key to the name sent as the outgoing id; for example, "3" gives
         * "gamecenter", and any key outside "0" to "4" gives null.
         */
        private String tabName(String tabKey) {
            if (tabKey.equals("0")) {
                return "mall";
            } else if (tabKey.equals("1")) {
                return "task";
            } else if (tabKey.equals("2")) {
                return "sharing";
            } else if (tabKey.equals("3")) {
                return "gamecenter";
            } else if (tabKey.equals("4")) {
                return "points";
            }
            return null;
        }

        /**
         * Fetches a session url in the background. On the main thread it then either schedules the
         * url's load, ends the activity for a bad login, or offers a retry dialog.
         */
        class PointsTask extends AsyncTask<Integer, Integer, ResultHolder.Result> {
            final PointsWebViewClient outer = PointsWebViewClient.this;

            /**
             * Here tabKey is the outgoing id, not the page's tab key, and null means use the
             * page's tab name; extra is the query and may be null.
             */
            String tabKey, extra;
            /**
             * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it
             * on the main thread.
             */
            private boolean authFailed = false;

            public PointsTask(String tabKey, String extra) {
                this.tabKey = tabKey;
                this.extra = extra;
            }

            @Override
            protected ResultHolder.Result doInBackground(Integer... params) {
                try {
                    AccountStore storage = new AccountStore(TabWebPage.this.activity);
                    AccountStore.DevInfo devInfo = storage.getDevInfo();
                    AccountStore.AccountRecord account = storage.getDefaultAccount();
                    // Missing device info, default account or token counts as an auth failure, so
                    // the activity ends with result 3 instead of offering a retry.
                    if(devInfo == null || account == null || account.token == null) {
                        authFailed = true;
                        String msg = resources.getString(R.string.netease_mpay__login_points_failed_no_login_info);
                        return new ResultHolder.Result().withError(msg);
                    }
                    String url = apiClient.getOutgoingUrl(account.channel, devInfo.devId, account.token, tabKey == null ? tabName(TabWebPage.this.tabKey) : tabKey, extra);
                    return new ResultHolder.Result().withData(url);
                } catch (NeteaseApiClient.ApiException e) {
                    // Only errors for which isCode4 holds count as an auth failure; other errors
                    // lead to the retry dialog.
                    if (e.isCode4()) {
                        authFailed = true;
                    }
                    return new ResultHolder.Result().withError(e.getErrorMessage());
                }
            }

            @Override
            protected void onPostExecute(ResultHolder.Result result) {
                super.onPostExecute(result);
                // Results that arrive after the activity began finishing are dropped.
                if (TabWebPage.this.isActivityFinishing()) {
                    return;
                }
                // Without data, authFailed picks the path: true ends with result 3, while false
                // shows the error with refresh and abort choices.
                if (!result.hasData && authFailed) {
                    finishWithAuthFailure();
                } else if (!result.hasData && !authFailed) {
                    dialogHelper.show(result.error, resources.getString(R.string.netease_mpay__login_points_failed_get_session_act_refresh),
                            new RetryPayClickListener(this),
                            resources.getString(R.string.netease_mpay__login_points_failed_get_session_act_abort),
                            new ConfirmClickListener(this), false);
                } else {
                    // The fetched url goes into redirectUrl, which onPageFinished loads in stage
                    // 1, and ReloadUrlRunnable is posted 33 ms later.
                    TabWebPage.this.redirectUrl = (String) result.data;
                    new Handler().postDelayed(new ReloadUrlRunnable(this), 33);
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Extras: "2" is the game id, "0" the tab key, "3" the config, "1" the title and "4" a
        // ready url that skips the first fetch.
        Intent i = activity.getIntent();
        gameId = i.getStringExtra("2");
        tabKey = i.getStringExtra("0");
        config = (MpayConfig) i.getSerializableExtra("3");
        if(config != null) {
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }
        // Both game id and tab key are needed for the session request, so without either the
        // activity closes as cancelled.
        if (gameId == null || tabKey == null) {
            finishAsCancelled();
            return;
        }
        title = i.getStringExtra("1");
        redirectUrl = i.getStringExtra("4");
        // The base onPostCreate runs only after the required extras are checked, so a cancelled
        // start skips it and all view setup.
        super.onPostCreate(savedInstanceState);

        activity.setContentView(R.layout.netease_mpay__login_web_page);
        WindowHelper.setup(activity);
        setupActionBarTitle();

        apiClient = new NeteaseApiClient(activity, gameId);
        dialogHelper = new ConfirmDialog(activity);
        resources = activity.getResources();

        webView = (WebView) activity.findViewById(R.id.netease_mpay__login_web_page);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new PointsWebViewClient());
        webView.setWebChromeClient(new TitleChromeClient());
        webView.setDownloadListener(new BackOnDownloadListener());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The placeholder finishing triggers onPageFinished in stage 1, which starts the whole
        // session load.
        webView.loadUrl("file:///android_asset/netease_mpay/loading.html");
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
    public void onDestroy() {
        if (webView != null) {
            // Replaces the current page with a blank one before the base teardown runs.
            webView.loadUrl("about:blank");
        }
        super.onDestroy();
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
    private class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            ((ActionBarActivity) activity).getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Hands downloads to an outside app through ACTION_VIEW, logging when none can take them, then
     * steps back, which can end the page as cancelled.
     */
    private class BackOnDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ErrorLogger.logException(e);
            }
            goBackOrFinish();
        }
    }
}

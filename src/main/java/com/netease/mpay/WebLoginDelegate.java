/*
 * Hosts a web login page in an activity and returns the signed-in account to the caller.
 * onPostCreate sets the layout, and setupWebView first shows a local loading page. When that page
 * finishes, LoginWebViewClient starts PostLoadLoginTask to load or register the device info.
 * ReloadWithParamsRunnable then loads the real login URL with the game and device ids and switches
 * loadStage to 2. Each navigation passes through handleUrl, which either finishes with the OAuth
 * result and result code 0 or hands the URL to JsCommandHandler. Leaving by back or home sets
 * result code 2.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;
import com.netease.mpay.widget.WindowHelper;

public class WebLoginDelegate extends ActivityHandler {

    /**
     * Package-visible, like url and gameId, because ReloadWithParamsRunnable reads them through
     * getDelegate().
     */
    WebView webView;
    String url;
    String gameId;
    private MpayConfig config;
    private Resources resources;
    private ConfirmDialog confirmDialog;
    private AccountStore accountStore;
    /**
     * Boxed value set in setupWebView; handleLoginResult unboxes it, so setupWebView must run
     * first.
     */
    private Boolean showWelcome;

    public WebLoginDelegate(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Reads the launch extras, configures the WebView and starts the first load; it must run
     * after setContentView so findViewById can find the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        Intent intent = activity.getIntent();
        // showWelcome defaults to true when the "3" extra is absent, so the welcome notice is
        // shown unless the caller turns it off.
        showWelcome = intent.getBooleanExtra("3", true);
        // Launch extras: "0" is the game id, "2" the optional config and "1" the login URL.
        gameId = intent.getStringExtra("0");
        config = (MpayConfig) intent.getSerializableExtra(
                "2");
        // Orientation is applied only when a config was passed.
        if (null != config)
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        // The login URL is stored rather than loaded here; it is loaded only after device info is
        // ready.
        url = intent.getStringExtra("1");
        webView = (WebView) activity.findViewById(R.id.netease_mpay__login_web_page);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The client drives the rest of the flow, so it must be set before the first load.
        webView.setWebViewClient(new LoginWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Loading this local page triggers onPageFinished with loadStage 1, which starts
        // PostLoadLoginTask.
        webView.loadUrl("file:///android_asset/netease_mpay/loading.html");
    }

    private void setTitleFromResource() {
        super.setActionBarTitle(resources.getString(R.string.netease_mpay__login_registration_title));
    }

    private void goBackOrFinish() {
        // Back walks the WebView history first. Once history has been cleared on the login page,
        // back finishes with result code 2 instead.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.setResult(2);
            activity.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button leaves at once with result code 2, ignoring page history.
        if (item.getItemId() == android.R.id.home) {
            activity.setResult(2);
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The layout has to be set before setupWebView looks up the WebView.
        activity.setContentView(R.layout.netease_mpay__login_web_page);
        WindowHelper.setup(activity);
        resources = activity.getResources();
        // Used later by the client's callbacks and tasks, so these are created before setupWebView
        // installs the client.
        accountStore = new AccountStore(activity);
        confirmDialog = new ConfirmDialog(activity);

        setTitleFromResource();
        setupWebView();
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
        // webView is null if setupWebView never ran; otherwise a blank page replaces the current
        // one before destruction.
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        goBackOrFinish();
        // Returning true marks the back press as fully handled here.
        return true;
    }

    class LoginWebViewClient extends WebViewClient {
        /**
         * Extracts OAuth results and commands from URLs, using the activity.
         */
        private JsCommandHandler urlParser = new JsCommandHandler(activity);
        /**
         * 1 while the local loading page is shown, and 2 once the login URL with device parameters
         * has been requested.
         */
        int loadStage = 1;
        /**
         * Makes the history clearing happen only once, on the first page finished in stage 2.
         */
        private boolean historyCleared = false;

        WebLoginDelegate getDelegate() {
            return WebLoginDelegate.this;
        }

        private void handleLoginResult(JsCommandHandler.LoginResult oAuthResult) {
            // Null or invalid results are ignored here, yet handleUrl still treats a non-null
            // result as handled.
            if (null == oAuthResult || !oAuthResult.valid) {
                return;
            }
            // Saved before returning, so the account is already in the store when the caller
            // receives the result.
            accountStore.addLoginAccount(oAuthResult.id, oAuthResult.displayUsername, oAuthResult.token,
                    oAuthResult.loginType, oAuthResult.bindUserId, true, true);

            if (showWelcome) {
                LoginController.showWelcome(activity, oAuthResult.displayUsername, oAuthResult.loginType);
            }

            Intent ret = new Intent();
            Bundle data = new Bundle();
            // Result keys are "0" device id from the store, "1" user id, "2" token, "3" bind user
            // id and "6" display name; stored device info must exist at this point.
            data.putString("0", accountStore.getDevInfo().devId);
            data.putString("1", oAuthResult.id);
            data.putString("2", oAuthResult.token);
            data.putString("3", oAuthResult.bindUserId);
            data.putString("6", oAuthResult.displayUsername);
            ret.putExtras(data);

            activity.setResult(0, ret);
            activity.finish();
        }

        private boolean handleUrl(WebView view, String url) {
            boolean result = false;
            // A URL carrying an OAuth result takes priority; otherwise the URL goes to
            // dispatchCommand with the "urs_register" stats tag. True from either path means the
            // navigation was consumed.
            JsCommandHandler.LoginResult oAuthResult = urlParser.parseOAuthResult(url);
            if (null != oAuthResult) {
                handleLoginResult(oAuthResult);
                result = true;
            } else {
                result = urlParser.dispatchCommand(url, new JsCommandHandler.StatsInfo("urs_register"));
            }
            return result;
        }

        class PostLoadLoginTask extends AsyncTask<Integer, Integer, ResultHolder.Result> {
            /**
             * Read from the store in doInBackground and replaced by ensureDevInfo after
             * registration.
             */
            AccountStore.DevInfo devInfo;

            LoginWebViewClient getClient() {
                return LoginWebViewClient.this;
            }

            /**
             * Registers the device when stored info lacks an id or key, or re-saves it with the
             * current mobile id when only devSecret is missing. Either way it rereads the store
             * and returns the device id as data.
             */
            private ResultHolder.Result ensureDevInfo() throws NeteaseApiClient.ApiException {
                if (null == devInfo || null == devInfo.devKeyBytes || null == devInfo.devId) {
                    NeteaseApiClient client = new NeteaseApiClient(activity, gameId);
                    String mobileId = "";
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    // The smaller side comes first, e.g. "720x1280" in either orientation.
                    String resolution = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels + "x" + metrics.heightPixels :
                            metrics.heightPixels + "x" + metrics.widthPixels;
                    PackageManager pm = activity.getPackageManager();
                    // Version stays -1 when the package lookup fails.
                    int version = -1;
                    try {
                        PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
                        version = info.versionCode;
                    } catch (PackageManager.NameNotFoundException ex) {

                    }
                    TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    if (null != tm && null != tm.getDeviceId()) {
                        mobileId = tm.getDeviceId();
                    }
                    NeteaseApiClient.DeviceInfo deviceInfo = client.registerDevice(version, CodecUtil.encode(DeviceUtil.getAndroidId(activity)),
                            Build.MODEL, Build.VERSION.SDK_INT, resolution, mobileId);
                    accountStore.saveDevInfo(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, mobileId);
                } else if (null == devInfo.devSecret) {
                    TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    String mobileId = null != tm && null != tm.getDeviceId() ? tm.getDeviceId() : "";
                    accountStore.saveDevInfo(devInfo.devId, devInfo.devKeyBytes, devInfo.devToken, mobileId);
                }
                devInfo = accountStore.getDevInfo();
                return new ResultHolder.Result().withData(devInfo.devId);
            }

            @Override
            protected ResultHolder.Result doInBackground(Integer... params) {
                ResultHolder.Result login = null;
                // A finishing activity gets an empty error, which onPostExecute ignores anyway.
                if (activity.isFinishing())
                    return new ResultHolder.Result().withError("");

                devInfo = accountStore.getDevInfo();
                if (null == devInfo || null == devInfo.devKeyBytes || null == devInfo.devId) {
                    try {
                        login = ensureDevInfo();
                    } catch (NeteaseApiClient.ApiException ex) {
                        // On isCode2 the saved device info and every account token are cleared
                        // before the error is reported.
                        if (ex.isCode2()) {
                            accountStore.clearDevInfo();
                            accountStore.clearAccountTokens();
                        }
                        login = new ResultHolder.Result().withError(ex.getErrorMessage());
                    }
                } else {
                    // Complete stored info skips the server and passes its device id straight on.
                    login = new ResultHolder.Result().withData(devInfo.devId);
                }
                return login;
            }

            @Override
            protected void onPostExecute(ResultHolder.Result result) {
                if (!activity.isFinishing()) {
                    if (result.hasData) {
                        // Posted through a main-thread Handler to run after 33 ms, when
                        // ReloadWithParamsRunnable loads the login URL.
                        new Handler().postDelayed(new ReloadWithParamsRunnable(this, result), 33);
                    } else {
                        // On failure the user can retry, which runs a new task, or cancel, which
                        // finishes the activity.
                        confirmDialog.show(result.error, resources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh),
                                new RetryPostLoadLoginListener(this),
                                resources.getString(R.string.netease_mpay__login_login_failed_login_act_cancel),
                                new ExitClickListener(activity),
                                false);
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!activity.isFinishing()) {
                // Clearing history on the first stage-2 page drops the loading page, so back
                // cannot return to it.
                if (2 == loadStage && !historyCleared) {
                    view.clearHistory();
                    historyCleared = true;
                }
                // Any page finishing in stage 1 starts a device-info task; in stage 2 none is
                // started.
                if (2 != loadStage) {
                    new PostLoadLoginTask().execute();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!activity.isFinishing()) {
                // A handled URL, such as an OAuth result, is stopped here so the WebView does not
                // keep loading it.
                if (handleUrl(view, url)) {
                    view.stopLoading();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!activity.isFinishing()) {
                // Load errors go to WebViewErrorHandler unless the activity is finishing.
                WebViewErrorHandler.showLoadError(activity, view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ErrorLogger.logMessage("handle relocation: " + url);
            // Every redirect is logged. Returning true keeps the WebView from loading a URL that
            // handleUrl consumed, and a finishing activity lets loading continue.
            return activity.isFinishing() ? false : handleUrl(view, url);
        }
    }
}

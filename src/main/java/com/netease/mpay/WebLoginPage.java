/*
 * Hosts a WebView flow that binds the stored default account. A bundled loading page is shown
 * first, and its finish makes the client run LoadInfoTask, which gets a device id and registers
 * the device through the API client if stored device info is incomplete. ReloadRunnable then sets
 * state to 2 and loads the register page. Each page start and redirect is checked by
 * JsCommandHandler, and a valid login result stores the new account, drops the old bound one and
 * returns the login data. The activity ends with result 0 after a valid login, 2 when the user
 * backs out and 3 after the code 1306 dialog is confirmed.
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
import android.view.View;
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

public class WebLoginPage extends ActivityHandler {

    /**
     * Read from intent extra "1" and used only to set the screen orientation; that step is skipped
     * when the extra is absent.
     */
    private MpayConfig config;
    private ConfirmDialog confirmDialog;
    private Resources resources;

    /**
     * Intent extra "0"; sent as game_id on the register URL, used to build the API client and used
     * to find this game's cached account history entry.
     */
    String gameId;

    /**
     * Null until setupWebView runs, which is why onDestroy checks it before use.
     */
    WebView webView;

    /**
     * Default account at creation time; its channel and token go on the register URL, and it is
     * removed from the store after a valid login or on the 1306 confirm.
     */
    AccountStore.AccountRecord bindInfo;

    /**
     * Account and device-info store shared by this page, the web client, its load task and the
     * dialog listeners.
     */
    AccountStore loginManager;

    public WebLoginPage(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Reads config and game id from the launching intent, enables JavaScript, attaches the URL
     * client and loads the bundled loading page, whose finish starts the first LoadInfoTask.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        Intent intent = activity.getIntent();
        config = (MpayConfig) intent.getSerializableExtra("1");
        if (config != null) {
            OrientationUtil.setOrientation(activity,config.mScreenOrientation);
        }
        gameId = intent.getStringExtra("0");

        webView = (WebView) activity.findViewById(R.id.netease_mpay__login_web_page);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("file:///android_asset/netease_mpay/loading.html");

    }

    private void initTitle() {
        super.setActionBarTitle(resources.getString(R.string.netease_mpay__login_bind_title));
    }

    /**
     * Steps back through WebView history when it can, otherwise ends with result 2. Because
     * history is cleared once the register page finishes, Back from there finishes instead of
     * returning to the loading page.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.setResult(2);
            activity.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button skips WebView history and ends with result 2 at once.
        if (item.getItemId() == android.R.id.home) {
            activity.setResult(2);
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: the layout must be set before setupWebView looks up the WebView, and
     * resources must be assigned before initTitle reads from them.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        activity.setContentView(R.layout.netease_mpay__login_web_page);
        WindowHelper.setup(activity);
        resources = activity.getResources();
        loginManager = new AccountStore(activity);
        bindInfo = loginManager.getDefaultAccount();
        // Shared by handleResult for the 1306 prompt and by the load task for its retry prompt.
        confirmDialog = new ConfirmDialog(activity);
        initTitle();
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
        // Replaces the current page with a blank one before teardown.
        if (null != webView) {
            webView.loadUrl("about:blank");
        }
        super.onDestroy();

    }

    @Override
    public boolean handleBackPressed() {
        // Returns true in both cases, so the back press counts as handled whether the WebView
        // stepped back or the activity finished.
        goBackOrFinish();
        return true;
    }

    /**
     * While state is 1, every finished page starts a LoadInfoTask; from state 2 on, finished pages
     * only trigger the one-time history clear.
     */
    class UrlWebViewClient extends WebViewClient {

        final WebLoginPage page = WebLoginPage.this;

        // becomes 2 once the register page has been requested
        int state = 1;
        /**
         * Makes the history clear happen once, on the first page finish after state reaches 2, so
         * later pages in the register flow can still be navigated back through.
         */
        private boolean historyCleared = false;
        private JsCommandHandler urlParser = new JsCommandHandler(activity);

        /**
         * Returns true only when the URL parses into a login result, after handling it; callers
         * then stop or cancel that load, and any other URL loads normally.
         */
        private boolean interceptUrl(WebView webView, String url) {
            JsCommandHandler.LoginResult loginResult = urlParser.parseOAuthResult(url);
            if (loginResult != null) {
                handleResult(loginResult);
                return true;
            }
            return false;
        }

        private void handleResult(JsCommandHandler.LoginResult loginResult) {

            if (loginResult != null) {
                // A valid result stores the new account, removes the previously bound one, clears
                // app info and guide state and this game's cached history entry, shows the
                // welcome, and returns the result with code 0.
                if (loginResult.valid) {
                    loginManager.addLoginAccount(loginResult.id, loginResult.displayUsername, loginResult.token,
                            loginResult.loginType, loginResult.bindUserId, true, true);

                    //删除渠道绑定用户信息
                    loginManager.removeAccount(bindInfo.accountId, bindInfo.loginType, bindInfo.token);
                    //清空渠道帐号登录信息
                    loginManager.clearAppInfo();

                    loginManager.clearGuideState();

                    //清理帐号缓存
                    if (AccountHistory.isSdcardAvailable()) {
                        AccountHistory accountHistory = new AccountHistory(activity);
                        if (accountHistory.findAccount(gameId) != null) {
                            accountHistory.removeAccount(accountHistory.findAccount(gameId));
                        }
                    }
                    LoginController.showWelcome(activity, loginResult.displayUsername, loginResult.loginType);

                    // Device info is read from the store here, so the load task must already have
                    // saved it; its devId becomes key "0".
                    AccountStore.DevInfo devInfo = loginManager.getDevInfo();

                    Intent intent = new Intent();
                    Bundle loginParam = new Bundle();
                    loginParam.putString("0", devInfo.devId);
                    loginParam.putString("1", loginResult.id);
                    loginParam.putString("2", loginResult.token);
                    loginParam.putString("3", loginResult.bindUserId);
                    // Key "4" carries the channel of the account that was just removed from the
                    // store, which the in-memory bindInfo still holds.
                    loginParam.putString("4", bindInfo.channel);

                    intent.putExtras(loginParam);

                    activity.setResult(0, intent);
                    activity.finish();

                } else if (loginResult.code == 1306) {
                    confirmDialog.show(resources.getString(R.string.netease_mpay__login_bind_login_failed_login_expired),
                            "重新登录", new RefreshClickListener(this));

                }
            }
        }

        /**
         * Gets a device id off the main thread: complete stored info is used as is, otherwise
         * ensureDevInfo completes or registers it, and onPostExecute then loads the register page
         * or shows a retry dialog.
         */
        class LoadInfoTask extends AsyncTask<Integer, Integer, ResultHolder.Result> {
            final UrlWebViewClient client = UrlWebViewClient.this;

            /**
             * Snapshot set by doInBackground just before ensureDevInfo, then replaced with the
             * record read back from the store.
             */
            AccountStore.DevInfo devInfo;

            /**
             * If id and key are present, the existing id, key and token are saved again with the
             * IMEI when the secret is missing; otherwise the device is registered and the returned
             * id, key and device id are saved. Both paths read the store again and return its
             * devId.
             */
            private ResultHolder.Result ensureDevInfo() throws NeteaseApiClient.ApiException {
                if (devInfo != null && devInfo.devKeyBytes != null && devInfo.devId != null) {
                    if (devInfo.devSecret == null) {
                        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        // The IMEI stays empty when telephony is unavailable or reports no device
                        // id.
                        String imei = "";
                        if (tm != null && tm.getDeviceId() != null) {
                            imei = tm.getDeviceId();
                        }
                        loginManager.saveDevInfo(devInfo.devId, devInfo.devKeyBytes, devInfo.devToken, imei);
                    }
                } else {
                    NeteaseApiClient api = new NeteaseApiClient(activity, gameId);

                    String imei = "";
                    DisplayMetrics dm = new DisplayMetrics();
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(dm);
                    String screenSize = "";
                    // The short side always comes first, so a 1920 by 1080 landscape display sends
                    // "1080x1920", the same as in portrait.
                    if (dm.widthPixels < dm.heightPixels) {
                        screenSize = dm.widthPixels + "x" + dm.heightPixels;
                    } else {
                        screenSize = dm.heightPixels + "x" + dm.widthPixels;
                    }
                    PackageManager manager = activity.getPackageManager();
                    // Stays -1 if the app's own package info can't be found.
                    int versionCode = -1;
                    try {
                        PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                        versionCode = info.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null && tm.getDeviceId() != null) {
                        imei = tm.getDeviceId();
                    }
                    // API failures leave this method as ApiException and are handled in
                    // doInBackground; the Android id is encoded with CodecUtil before it is sent.
                    NeteaseApiClient.DeviceInfo deviceInfo =
                            api.registerDevice(versionCode, CodecUtil.encode(DeviceUtil.getAndroidId(activity)),
                                    Build.MODEL, Build.VERSION.SDK_INT, screenSize, imei);
                    loginManager.saveDevInfo(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, imei);
                }
                devInfo = loginManager.getDevInfo();
                return new ResultHolder.Result().withData(devInfo.devId);
            }

            @Override
            protected ResultHolder.Result doInBackground(Integer... params) {
                // When the activity is closing, an error result is returned without touching the
                // store, and onPostExecute ignores it.
                if (activity.isFinishing()) {
                    return new ResultHolder.Result().withError("");
                }
                AccountStore.DevInfo info = loginManager.getDevInfo();
                // A missing key, id or secret sends the task through ensureDevInfo; a complete
                // record returns its devId without any registration.
                if (info == null || info.devKeyBytes == null || info.devId == null || info.devSecret == null) {
                    devInfo = info;
                    try {
                        return ensureDevInfo();
                    } catch (NeteaseApiClient.ApiException e) {
                        // When isCode2 is true, stored device info and account tokens are cleared,
                        // so the next attempt registers again; every failure returns the error
                        // message.
                        if (e.isCode2()) {
                            loginManager.clearDevInfo();
                            loginManager.clearAccountTokens();
                        }
                        return new ResultHolder.Result().withError(e.getErrorMessage());
                    }
                } else {
                    return new ResultHolder.Result().withData(info.devId);
                }
            }

            @Override
            protected void onPostExecute(final ResultHolder.Result result) {
                // All UI work is skipped once the activity is finishing.
                if (activity.isFinishing()) {
                    return;
                }
                if (result.hasData) {
                    // On success ReloadRunnable is posted 33 ms later on the main thread with the
                    // device id; on failure the error is shown with a retry button that starts a
                    // new task and a cancel button handled by ExitClickListener.
                    new Handler().postDelayed(new ReloadRunnable(this, result), 33);
                } else {
                    confirmDialog.show(result.error, resources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh),
                            new RetryLoadInfoListener(this),
                            resources.getString(R.string.netease_mpay__login_login_failed_login_act_cancel), new ExitClickListener(
                                    activity), false);
                }
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (activity.isFinishing()) {
                return;
            }
            // Clearing history on the register page's first finish keeps Back from returning to
            // the loading page.
            if (state == 2 && !historyCleared) {
                webView.clearHistory();
                historyCleared = true;
            }
            if (state != 2) {
                new LoadInfoTask().execute();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            if (activity.isFinishing()) {
                return;
            }
            // Each page start is checked as well, and a load that carried a login result is
            // stopped after it is handled.
            if (interceptUrl(webView, url)) {
                webView.stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (activity.isFinishing()) {
                return;
            }
            // Load errors go to WebViewErrorHandler unless the activity is finishing.
            WebViewErrorHandler.showLoadError(activity, view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every redirect is logged; true consumes URLs that carried a login result, and false
            // lets the WebView load the rest, including any URL while the activity is finishing.
            ErrorLogger.logMessage("handle relocation: " + url);
            if (activity.isFinishing()) {
                return false;
            }
            return interceptUrl(webView, url);
        }

    }

}

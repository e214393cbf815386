/*
 * Runs the Weibo OAuth login inside a WebView and returns the account to the caller through the
 * activity result. onPostCreate sets the layout and title, then sets up the WebView, which first
 * shows a local loading page. When that page finishes, the client loads the OAuth address directly
 * if stored device info has an id and key; otherwise DeviceLoginTask registers the device first.
 * OAuthWebViewClient checks each navigation: a URL that JsCommandHandler parses as a login result
 * ends the flow, a return to the loading page cancels with result 4, and reaching the API host
 * marks the Weibo page. The flags pageLoaded, onWeiboPage and oauthFinished are shared by the
 * client, the tasks, the runnables and the back handling.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.AccountStore.AccountRecord;
import com.netease.mpay.AccountStore.DevInfo;
import com.netease.mpay.ResultHolder.Result;
import com.netease.mpay.JsCommandHandler.LoginResult;
import com.netease.mpay.NeteaseApiClient.ApiException;
import com.netease.mpay.NeteaseApiClient.DeviceInfo;
import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.HttpClient2;
import com.netease.mpay.widget.R;
import com.netease.mpay.widget.WindowHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLoginFragment extends ActivityHandler {
    private static final class WeiboConstants {
        /**
         * Host that marks the Weibo pages. handleUrl compares each URL's host to it exactly, so
         * subdomains do not match.
         */
        public static String apiHost = "api.weibo.com";
    }

    /**
     * Read from extra "0". Used for the API clients and the OAuth path.
     */
    String gameId;
    WebView webView;
    /**
     * Set by the load runnables once the OAuth address is requested. It keeps onPageFinished from
     * starting another load.
     */
    boolean pageLoaded;
    private ConfirmDialog confirmDialog;
    /**
     * Boxed value read from extra "2", defaulting to true. It is unboxed in handleLoginResult to
     * decide whether to show the welcome message.
     */
    private Boolean showWelcome;
    private AccountStore accountStore;
    private MpayConfig config;
    private Resources resources;
    /**
     * Set once the API host is reached after another page. Until then, back finishes at once.
     */
    private boolean onWeiboPage;
    /**
     * Set when any login result is parsed, valid or not. After that, back finishes without asking.
     */
    private boolean oauthFinished;

    public WeiboLoginFragment(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Reads the launch extras, creates the dialog and account store, resets the flags, and
     * configures the WebView with JavaScript and the OAuth client before loading the local loading
     * page. That page's finish starts the real flow, so the client has to be attached before the
     * load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        Intent intent = activity.getIntent();
        // Missing extras fall back here: showWelcome defaults to true, and gameId and config may
        // be null. Orientation is only applied when config is present.
        showWelcome = intent.getBooleanExtra("2", true);
        gameId = intent.getStringExtra("0");
        config = (MpayConfig)intent.getSerializableExtra("1");
        if(null != config) {
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }

        confirmDialog = new ConfirmDialog(activity);
        accountStore = new AccountStore(activity);

        pageLoaded = false;
        onWeiboPage = false;
        oauthFinished = false;
        webView = (WebView) activity.findViewById(R.id.netease_mpay__login_web_page);

        WindowHelper.setup(activity);

        WebSettings settings = webView.getSettings ();
        settings.setDefaultTextEncodingName("UTF-8");
        // JavaScript enabled
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new OAuthWebViewClient ());
        // handleUrl also matches this address: coming back to it after leaving it cancels the
        // login.
        webView.loadUrl("file:///android_asset/netease_mpay/loading.html");
    }

    private void setWeiboTitle() {
        setActionBarTitle(resources.getString(R.string.netease_mpay__login_weibo_login_title));
    }

    /**
     * Handles back while OAuth is still running on the Weibo page: if the history index is high
     * enough it steps back a page, otherwise it asks before quitting. Once OAuth has finished, or
     * before the Weibo page is reached, it finishes at once with result 4.
     */
    private void handleBack() {
        if(!oauthFinished && onWeiboPage) {
            if(onWeiboPage && webView.canGoBack()) {
                WebBackForwardList list = webView.copyBackForwardList();
                // A null list, or a current index of 0 or 1, asks to quit instead of going back.
                // For example, index 1 shows the confirm dialog and index 3 calls goBack.
                if(null == list || list.getCurrentIndex() < 2) {
                    confirmQuit();
                } else {
                    webView.goBack();
                }
            } else {
                confirmQuit();
            }
        } else {
            activity.setResult(4);
            activity.finish();
        }
    }

    /**
     * The quit choice finishes with result 4 through CancelQuitListener. The continue choice does
     * nothing.
     */
    private void confirmQuit() {
        confirmDialog.show(resources.getString(R.string.netease_mpay__login_oauth_quit_weibo_confirm),
                    resources.getString(R.string.netease_mpay__login_oauth_do_quit),
                    new CancelQuitListener(this),
                    resources.getString(R.string.netease_mpay__login_oauth_do_continue),
                    new NoOpClickListener(this),
                    true);
    }

    /**
     * Builds the OAuth address from the base URL, game id and device id. The query has two parts:
     * "params", which is the JSON {"login_type":3} encrypted by AesUtil with the device key and
     * then encoded by CodecUtil, and the client version "cv". It returns "" if the JSON cannot be
     * built.
     */
    String buildOAuthUrl(String gameId, String deviceId, byte[] key) {
        String oauthUrl = AppConfig.serviceBaseUrl + "/games/" + gameId + "/devices/" + deviceId + "/users/by_oauth";
        Uri uri = Uri.parse(oauthUrl);
        JSONObject obj = new JSONObject();
        try {
            obj.put("login_type", 3);
        } catch (JSONException e) {
            ErrorLogger.logException(e);
            return "";
        }
        byte[] encrypted = AesUtil.encrypt(obj.toString().getBytes(), key);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("params", CodecUtil.encode(encrypted)));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));
        // Appends "?" when the address has no query yet and "&" otherwise, so a base URL that
        // already carries a query keeps it.
        if (uri.getQuery() == null) {
            oauthUrl += "?";
        } else {
            oauthUrl += "&";
        }
        oauthUrl += HttpClient2.buildQuery(params);
        return oauthUrl;
    }

    /**
     * Logs out the stored token of an account that is being replaced by a new login. Errors come
     * back in the Result and are never thrown.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Result> {
        NeteaseApiClient apiClient;
        DevInfo devInfo;
        String token;
        String accountId;
        String channel;

        /**
         * Copies the token, account id and channel from the record. The API client is created
         * here, on the calling thread.
         */
        public LogoutTask(AccountRecord rec, DevInfo devInfo) {
            this.devInfo = devInfo;
            this.token = rec.token;
            this.accountId = rec.accountId;
            this.channel = rec.channel;
            apiClient = new NeteaseApiClient(activity, gameId);
        }

        protected Result logoutInBackground(Void... params) {
            try {
                // A null token skips the network call and still returns a data result. An
                // ApiException becomes an error result carrying its message.
                if(null != token) {
                    apiClient.logout(devInfo.devId, devInfo.devKeyBytes, token, channel);
                }
                return new Result().withData(null);
            } catch (ApiException exc) {
                return new Result().withError(exc.getErrorMessage());
            }
        }

        @Override
        protected Result doInBackground(Void... params) {
            return logoutInBackground(params);
        }
    }

    /**
     * Makes sure the device is registered and its info saved, then loads the OAuth page.
     * onPreExecute gathers the screen size, version code and API client on the UI thread.
     * doInBackground obtains the device info. onPostExecute either shows a retry or abort dialog
     * on error, or posts the page load.
     */
    class DeviceLoginTask extends AsyncTask<Integer, Void, Result> {
        /**
         * Lets the listener and runnable classes reach the fragment's fields and buildOAuthUrl.
         */
        final WeiboLoginFragment outer = WeiboLoginFragment.this;
        NeteaseApiClient apiClient;
        String resolution;
        int versionCode;
        DevInfo devInfo;

        /**
         * Registers a new device when the task's devInfo is null or lacks an id or key. If devInfo
         * is complete but has no secret, it only re-saves the info with the current IMEI. In every
         * case the result is read back from the store.
         */
        private DeviceInfo requestDeviceInfo() throws ApiException {
            if (devInfo == null
                    || devInfo.devId == null || devInfo.devKeyBytes == null) {
                String imei = "";
                TelephonyManager telephonyManager = (TelephonyManager) activity
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId can be null, or the telephony service may be missing. Either way
                // imei stays "".
                if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
                    imei = telephonyManager.getDeviceId();
                }
                DeviceInfo device = apiClient.registerDevice(versionCode, CodecUtil
                        .encode(DeviceUtil.getAndroidId(activity)), Build.MODEL,
                        Build.VERSION.SDK_INT,
                        resolution, imei);
                // Saves the new id, key and URS device id together with the IMEI. An ApiException
                // from registerDevice skips this save and reaches doInBackground.
                accountStore.saveDevInfo(device.id, device.key, device.ursDeviceId, imei);
            } else {
                if(devInfo.devSecret == null) {
                    TelephonyManager tm = (TelephonyManager) activity
                                                  .getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = tm != null && tm.getDeviceId() != null ? tm.getDeviceId():"";
                    // devToken goes into the slot that the register branch fills with ursDeviceId.
                    accountStore.saveDevInfo(devInfo.devId, devInfo.devKeyBytes, devInfo.devToken, imei);
                }
            }
            // Reading back from the store makes the returned id, key and token match what was
            // saved.
            devInfo = accountStore.getDevInfo();
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.id = devInfo.devId;
            deviceInfo.key = devInfo.devKeyBytes;
            deviceInfo.ursDeviceId = devInfo.devToken;
            return deviceInfo;
        }

        @Override
        protected Result doInBackground(Integer... params) {
            try {
                return new Result().withData(requestDeviceInfo());
            } catch (NeteaseApiClient.ApiException exc) {
                return new Result().withError(exc.getErrorMessage());
            }
        }


        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // If the activity is already closing, no dialog or load is started.
            if(isActivityFinishing()) {
                return;
            }
            // On an error result the dialog shows the error text and offers a retry, which runs a
            // new task, or an abort, which finishes with result 4.
            if(!result.hasData) {
                confirmDialog.show(result.error,
                            resources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh),
                            new RetryLoginListener(this),
                            resources.getString(R.string.netease_mpay__login_login_failed_login_act_abort),
                            new AbortLoginListener(this),
                            false);
            } else {
                DeviceInfo device = (DeviceInfo) result.data;
                // onPostExecute runs on the UI thread, so this handler posts the OAuth load there
                // after 33 ms.
                final Handler handler = new Handler();
                // load the OAuth page after a short delay
                handler.postDelayed(new LoadDeviceLoginUrlRunnable(this, device), 33);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // The resolution is always written shorter side first, for example 1080x1920 in either
            // orientation.
            if (metrics.widthPixels < metrics.heightPixels) {
                resolution = metrics.widthPixels + "x" + metrics.heightPixels;
            } else {
                resolution = metrics.heightPixels + "x" + metrics.widthPixels;
            }
            apiClient = new NeteaseApiClient(activity, gameId);
            PackageManager manager = activity.getPackageManager();
            try {
                versionCode = manager.getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // If package info is missing, the version is sent as -1.
                versionCode = -1;
            }

        }
    }

    /**
     * Tracks page state as URLs arrive: 1 is the loading page, 2 another page, 3 the API host and
     * 4 a login result. The state decides when to clear history, when to cancel and when to start
     * the OAuth load.
     */
    class OAuthWebViewClient extends WebViewClient {
        final WeiboLoginFragment outer = WeiboLoginFragment.this;
        private JsCommandHandler jsHandler;
        private int state;

        public OAuthWebViewClient() {
            jsHandler = new JsCommandHandler(activity);
            // Starts in state 1 because setupWebView first loads the local loading page.
            state = 1;
        }

        /**
         * Any parsed result sets oauthFinished. A valid result logs out the old token of an
         * existing record with the same display name and login type, stores the new account, may
         * show the welcome message, and returns the data with result 0. Code 1311 clears the
         * stored device info and all tokens without finishing the activity. Any other invalid code
         * changes nothing else.
         */
        private void handleLoginResult(LoginResult res) {
            if (null != res) {
                oauthFinished = true;
                if (res.valid) {
                    AccountRecord rec = accountStore.findAccount(res.displayUsername, res.loginType);
                    if (null != rec) {
                        if (rec.token != null) {
                            // The old token's logout runs in the background, and nothing here
                            // waits for its result.
                            new LogoutTask(rec, accountStore.getDevInfo()).execute();
                        }
                    }
                    accountStore.addLoginAccount(res.id, res.displayUsername, res.token, res.loginType,
                            res.bindUserId, true, true);
                    if (showWelcome) {
                        LoginController.showWelcome(activity, res.displayUsername, res.loginType);
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Result extras: "0" device id, "1" account id, "2" token, "5" login type, "6"
                    // display name, and "3" bind user id only when it is present.
                    bundle.putString("0", accountStore.getDevInfo().devId);
                    bundle.putString("1", res.id);
                    bundle.putString("2", res.token);
                    bundle.putInt("5", res.loginType);
                    if (null != res.bindUserId) {
                        bundle.putString("3", res.bindUserId);
                    }
                    bundle.putString("6", res.displayUsername);
                    intent.putExtras(bundle);
                    activity.setResult(0, intent);
                    activity.finish();
                } else if (res.code == 1311) {
                        accountStore.clearDevInfo();
                        accountStore.clearAccountTokens();
                }
            }
        }

        /**
         * Returns true when the load should be stopped or overridden. A parsed login result is
         * checked first. Otherwise the URL is classed as the loading page (1), the API host (3) or
         * another page (2). Reaching the API host directly from state 2 sets onWeiboPage and
         * clears history; for example, state 2 followed by an API host URL moves to state 3 with
         * an empty back stack, while a move from 3 to 3 leaves history alone.
         */
        private boolean handleUrl(WebView view, String url) {
            LoginResult res = jsHandler.parseOAuthResult(url);
            if (res != null) {
                state = 4;

                handleLoginResult(res);

                return true;
            }

            Uri uri = Uri.parse(url);
            Integer curState = 2;
            if (url.equals("file:///android_asset/netease_mpay/loading.html")) {
                curState = 1;
            } else if (uri.getHost() != null && uri.getHost().equals(WeiboConstants.apiHost)) {
                curState = 3;
                if (state == 2) {
                    // the main page of weibo, clear backstacks
                    onWeiboPage = true;
                    view.clearHistory();
                }
            }

            // Coming back to the loading page from any later state cancels with result 4. For
            // example, state 3 followed by the loading URL finishes the activity.
            if (curState == 1 && state != 1) {
                activity.setResult(4, null);
                activity.finish();
                return true;
            }
            state = curState;
            return false;
        }

        /**
         * Checks for a login result as soon as a load starts and stops the load before the result
         * page shows. Otherwise handleUrl classifies the URL and may stop the load.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Nothing is handled once the activity is finishing.
            if(activity.isFinishing()){
                return;
            }
            LoginResult res = jsHandler.parseOAuthResult(url);
            if (null != res) {
                view.stopLoading();
                state = 4;

                handleLoginResult(res);

                return;
            }
            if (handleUrl(view, url)) {
                view.stopLoading();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(activity.isFinishing()){
                return;
            }
            // once the loading page is shown, load the OAuth page
            if (state == 1 && !pageLoaded) {
                DevInfo devInfo = accountStore.getDevInfo();
                // If stored device info has an id and key, the OAuth address loads after 33 ms.
                // Otherwise DeviceLoginTask registers the device first and then loads it.
                if(devInfo != null && devInfo.devId != null && devInfo.devKeyBytes != null){
                    final Handler handler = new Handler();
                    handler.postDelayed(new LoadOAuthUrlRunnable(this, devInfo), 33);
                }else{
                    new DeviceLoginTask().execute();
                }
            }
        }

        /**
         * Load errors are passed to WebViewErrorHandler unless the activity is finishing.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(activity.isFinishing()){
                return;
            }
            WebViewErrorHandler.showLoadError(activity, view, errorCode, description, failingUrl);
        }

        /**
         * Returning handleUrl's result means true cancels navigation to a result URL or cancel
         * URL. Returning false after the activity starts finishing lets the WebView load as usual.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ErrorLogger.logMessage("handle relocation: "+url);
            if(activity.isFinishing()){
                return false;
            }
            return handleUrl(view, url);
        }
    }

    /**
     * The action bar home button ends with result 4, the same as quitting. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.setResult(4);
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The content view and resources must be set before setWeiboTitle and setupWebView, which read
     * resources and look up the WebView in this layout.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        activity.setContentView(R.layout.netease_mpay__login_web_page);
        resources = activity.getResources();
        setWeiboTitle();
        setupWebView();
    }

    @Override
    public void onPostResume(){
        super.onPostResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Always reports back as handled, so handleBack alone decides whether to go back, ask, or
     * finish.
     */
    @Override
    public boolean handleBackPressed(){
        handleBack();
        return true;
    }
}

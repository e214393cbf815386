/*
 * Hosts a card payment in a WebView. onPostCreate builds the helpers, sets the layout and calls
 * initPayPage, which reads order data from the launching intent, builds the payments URL and first
 * loads a bundled loading page. PayWebViewClient sorts each URL into pageState, swaps the loading
 * page for the payment URL after a short delay, hands non-web schemes to other apps and shows load
 * errors. Back and home presses go back in the WebView, call handlePayState or open an exit
 * dialog. That dialog starts PayResultThread, so its confirm button can act on the fetched order
 * status.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.HttpClient2;
import com.netease.mpay.widget.R;
import com.netease.mpay.widget.WindowHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class  EcardPayActivity  extends ActivityHandler {
    private WebView webView;
    private ConfirmDialog dialogHelper;
    private ErrorMessages schemeRegistry;
    private MpayConfig config;
    private PayWebViewClient webClient;
    private String serviceHost;
    private String payMethod;
    private Resources resources;
    // 1: loading page, 2: payment page, 3: page outside the service host, 4: page on the service host
    private int pageState;
    boolean isPrepay = false;

    String orderId;
    String paymentId;
    String token;
    String gameId;

    ResultReturner paymentController;
    JsCommandHandler pageNavigator;
    /**
     * Filled by PayResultThread. -100 means no status has been stored yet, and
     * PayDialogConfirmListener treats it like code 1.
     */
    int resultCode = -100;

    public EcardPayActivity(ActionBarActivity a) {
        super(a);
        // Only the host of the service base URL is kept; handleUrl compares each page's host with
        // it to detect state 4.
        serviceHost = Uri.parse(AppConfig.serviceBaseUrl).getHost();

    }

    private void setupActionBarTitle() {
        super.setActionBarTitle(resources.getString(R.string.netease_mpay__epay_title));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initPayPage() {
        Intent intent = activity.getIntent();
        // Launch parameters are read under numbered extra keys; a missing config only skips the
        // orientation setup.
        this.config = (MpayConfig) intent.getSerializableExtra("10");
        if (config != null) {
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }
        orderId = intent.getStringExtra("0");
        gameId = intent.getStringExtra("5");
        payMethod = intent.getStringExtra("4");
        paymentId = intent.getStringExtra("1");
        token = intent.getStringExtra("3");
        isPrepay = intent.getBooleanExtra("17", false);
        // Without a payment id or token nothing is loaded and webView and webClient stay null;
        // handlePayState takes over at once.
        if (paymentId == null || token == null) {
            pageNavigator.handlePayState();
        } else {
            ArrayList<BasicNameValuePair> kvList = new ArrayList<BasicNameValuePair>();
            kvList.add(new BasicNameValuePair("id", paymentId));
            kvList.add(new BasicNameValuePair("token", token));
            kvList.add(new BasicNameValuePair("pay_method", payMethod));
            kvList.add(new BasicNameValuePair("cv", "a1.13.3"));
            String urlString = AppConfig.serviceBaseUrl + "/games/" + gameId + "/orders/" + orderId + "/payments";
            Uri uri = Uri.parse(urlString);
            // The query built from the four pairs follows a '?' when the assembled URL has no
            // query yet, otherwise a '&'.
            if (uri.getQuery() == null) {
                urlString += '?' + HttpClient2.buildQuery(kvList);
            } else {
                urlString += '&' + HttpClient2.buildQuery(kvList);
            }
            webView = (WebView) activity.findViewById(R.id.netease_mpay__content);
            // The client keeps the built URL and loads it only after the loading page has finished
            // (see onPageFinished).
            webClient = new PayWebViewClient(urlString);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(webClient);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            String appCachePath = new File(activity.getApplicationContext().getCacheDir(), this.getClass().getPackage().getName()).getAbsolutePath();
            // 1024 * 1024 * 16 = 16,777,216 bytes of application cache, kept in a directory named
            // after this package inside the app cache dir.
            webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 16);
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAppCacheEnabled(true);
            // The bundled loading page is shown first; it leaves pageState at 1, which triggers
            // the delayed load of the payment URL.
            webView.loadUrl("file:///android_asset/netease_mpay/loading.html");
        }
    }

    private void handleBackPress() {
        // Back does nothing on a service-host page (state 4) or while navigation is disabled.
        // Otherwise WebView history is tried first. With no history left, an external page leads
        // to the exit dialog unless epay is enabled, and any other page goes straight to
        // handlePayState.
        if (pageState != 4 && pageNavigator.isNavEnabled()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (webClient.isExternalPage()) {
                    if (pageState != 4 && !pageNavigator.isEpayEnabled()) {
                        showExitDialog();
                    } else {
                        pageNavigator.handlePayState();
                    }
                } else {
                    pageNavigator.handlePayState();
                }
            }
        }
    }

    /**
     * Result code 5 is set before finish so the calling activity receives it. Prepay confirmation
     * and the fatal network dialog's check-result button both use this path.
     */
    final void finishWithResult() {
        activity.setResult(5);
        activity.finish();
    }


    private void showExitDialog() {
        // Skipped while finishing. If back is disabled no dialog is shown and handlePayState
        // decides instead.
        if (!activity.isFinishing()) {
            if (!pageNavigator.isBackEnabled()) {
                pageNavigator.handlePayState();
            } else {
                final Dialog dialog = new Dialog(activity, R.style.NeteaseMpay_AlertDialog);
                dialog.setContentView(R.layout.netease_mpay__alert_dialog);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                TextView textView = (TextView) dialog.findViewById(R.id.netease_mpay__alert_message);
                Button positiveButton = (Button) dialog.findViewById(R.id.netease_mpay__alert_positive);
                Button negativeButton = (Button) dialog.findViewById(R.id.netease_mpay__alert_negative);
                // The message and both button labels switch on isPrepay. The negative button
                // confirms leaving via PayDialogConfirmListener; the positive one only dismisses.
                textView.setText(isPrepay ? R.string.netease_mpay__mpay_cancel_prepay : R.string.netease_mpay__mpay_return_game);
                positiveButton.setText(isPrepay ? R.string.netease_mpay__mpay_confirm_quit : R.string.netease_mpay__mpay_continue);
                negativeButton.setText(isPrepay ? R.string.netease_mpay__mpay_confirm_sure : R.string.netease_mpay__mpay_confirm_return_game);
                negativeButton.setOnClickListener(new PayDialogConfirmListener(this,dialog));
                positiveButton.setOnClickListener(new PayDialogCancelListener(this,dialog));
                // The order status is fetched in the background while the dialog is visible, so
                // confirm can use resultCode; a tap before the fetch stores a value still sees
                // -100.
                new PayResultThread(this).start();

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources = activity.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // The home button skips the exit dialog on service-host pages or when epay is enabled
            // and goes straight to handlePayState.
            if (pageState == 4 || pageNavigator.isEpayEnabled()) {
                pageNavigator.handlePayState();
            } else {
                showExitDialog();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The helpers and the layout must exist before initPayPage runs: it looks up the WebView
        // by id, and its pages drive PayWebViewClient, which uses pageNavigator, schemeRegistry
        // and dialogHelper.
        paymentController = new ResultReturner(activity);
        pageNavigator = new JsCommandHandler(activity);
        schemeRegistry = new ErrorMessages(resources);
        dialogHelper = new ConfirmDialog(activity);
        activity.setContentView(R.layout.netease_mpay__channel_ecard);

        WindowHelper.setup(activity);
        this.resources = activity.getResources();

        setupActionBarTitle();
        initPayPage();
    }

    @Override
    public boolean handleBackPressed() {
        handleBackPress();
        // Returns true whatever handleBackPress did.
        return true;
    }


    /**
     * Tracks the shown page. url holds the payments URL. externalPage turns true once an off-host
     * page is seen or ReloadPageRunnable loads the payment URL, and it never turns back. The two
     * private flags make the history clear and the delayed reload happen once each.
     */
    class PayWebViewClient extends WebViewClient {
        final EcardPayActivity outer = EcardPayActivity.this;
        String url;
        boolean externalPage;
        private boolean historyCleared;
        private boolean reloadScheduled;

        public PayWebViewClient(String urlString) {
            url = urlString;
            // Creating the client resets the activity's pageState to the loading state.
            pageState = 1;
            externalPage = false;
            historyCleared = false;
            reloadScheduled = false;
        }

        /**
         * Returns true when the WebView must not load the URL itself. Checks run in order:
         * external-app schemes, then pageNavigator, then classification by URL. For example, the
         * payments URL gives state 2, a page on serviceHost gives 4, and any other page gives 3
         * and marks the client external.
         */
        private boolean handleUrl(WebView view, String urlString) {
            boolean result = false;

            // Navigation is re-enabled on every URL, before pageNavigator gets a chance to handle
            // it.
            pageNavigator.setNavEnabled(true);

            if (launchExternalApp(urlString)) {// Hand links meant for other apps over to them
                result = true;
            } else if (pageNavigator.handleUrl(urlString)) {
                result = true;
            } else {
                Integer urlState = null;
                Uri uri = Uri.parse(urlString);
                ErrorLogger.logMessage("host: " + uri.getHost());
                if (urlString.equals("file:///android_asset/netease_mpay/loading.html")) {
                    urlState = 1;
                } else if (urlString.equals(url)) {
                    urlState = 2;
                } else if (uri.getHost() != null && uri.getHost().equals(serviceHost)) {
                    urlState = 4;
                } else {
                    urlState = 3;
                    externalPage = true;
                }
                // Reaching the loading page again after leaving state 1 ends the flow: external
                // flows get the exit dialog, others handlePayState, and the load is cancelled.
                // pageState keeps its old value in this case.
                if (urlState == 1 && pageState != 1) {
                    if (externalPage) {
                        showExitDialog();
                    } else {
                        pageNavigator.handlePayState();
                    }
                    result = true;
                } else {
                    pageState = urlState;
                }
            }
            return result;
        }

        /**
         * Each map key is a regex that must match the whole URL (String.matches). The first match
         * is opened with a browsable VIEW intent; if no app can handle it, that entry's value is
         * shown as the error text. Which key wins when several match follows the map's iteration
         * order.
         */
        private boolean launchExternalApp(String urlString) {
            boolean result = false;
            Iterator<Map.Entry<String, String>> i = schemeRegistry.messages.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> pairs = i.next();
                String schemePattern = pairs.getKey().toString();
                if (urlString.matches(schemePattern)) {
                    Intent intent = null;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException x) {
                        dialogHelper.show(pairs.getValue().toString(), resources.getString(R.string.netease_mpay__uppay_err_confirm));
                    }
                    result = true;
                    break;
                }
            }
            if (!result) {
                if (!urlString.matches("http(s)?://.*") &&
                        !urlString.equals("file:///android_asset/netease_mpay/loading.html") &&
                        !urlString.startsWith("mpayjs://")
                        ) {
                    Intent intent = null;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException x) {
                        dialogHelper.show(resources.getString(R.string.netease_mpay__uppay_err_others), resources.getString(R.string.netease_mpay__uppay_err_confirm));

                    }
                    result = true;
                }
            }
            return result;
        }

        public boolean isExternalPage() {
            return externalPage;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Resubmits the form data without asking the user.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!JsCommandHandler.isMpayJsUrl(url)) {
                // History is cleared once, on the first finished page after the client turns
                // external, so WebView back navigation cannot reach earlier pages such as the
                // loading page.
                if (externalPage && !historyCleared) {
                    view.clearHistory();
                    historyCleared = true;
                }
                if (!activity.isFinishing()) {
                    // Only the loading page (state 1) schedules the payment URL load, 33 ms later
                    // and at most once per client.
                    if (pageState == 1&&!reloadScheduled) {

                        new Handler().postDelayed(new ReloadPageRunnable(this, view), 33);
                        reloadScheduled = true;

                    }
                }
            }

        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!activity.isFinishing()) {
                // Empty URLs and URLs that handleUrl consumed are stopped.
                // shouldOverrideUrlLoading runs the same check, so one URL may pass through
                // handleUrl twice.
                if (url == null || url.length() < 1 || handleUrl(view, url)) {
                    view.stopLoading();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!activity.isFinishing()) {
                // On a service-host page a fatal network dialog offers check-result
                // (finishWithResult, code 5) or abort (handlePayState); other pages use the shared
                // load-error handler.
                if (pageState == 4) {
                    dialogHelper.show(activity.getResources().getString(R.string.netease_mpay__network_err_fatal),
                            resources.getString(R.string.netease_mpay__check_result), new ExitActivityListener(this),
                            resources.getString(R.string.netease_mpay__pay_act_abort), new ClosePageListener(this), false);
                } else {
                    WebViewErrorHandler.showPayLoadError(activity, view, errorCode, description, failingUrl);
                }
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            boolean result = false;
            if (!activity.isFinishing()) {
                ErrorLogger.logMessage("URL:Override: " + urlString);
                if (urlString == null || urlString.length() < 1) {
                    result = true;
                } else if (!urlString.startsWith("about:") && handleUrl(view, urlString)) {
                    result = true;
                }
            }
            return result;
        }


    }
}

/*
 * Runs an Alipay payment inside a host activity. It reads the user, token, order, amount and
 * threshold extras from the launching intent, then either creates the payment at once or first
 * shows a web verification page. PayVerifyTask asks the server for a payment order string and
 * hands it to the Alipay PayTask, which reports back through onPaySuccess or onPayFailed. On
 * success the reply's RSA signature is checked and the stored payment count and total are updated;
 * on the next run these stored figures decide whether the verification page is needed. The
 * verifying flag, set while the task runs, changes what back and home do.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.android.app.encrypt.Rsa;
import com.alipay.android.app.pay.PayTask;
import com.netease.mpay.NeteaseApiClient.ApiException;
import com.netease.mpay.ResultHolder.Result;
import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.HttpClient2;
import com.netease.mpay.widget.R;
import com.netease.mpay.widget.WindowHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlipayPayActivity extends ActivityHandler implements PayTask.OnPayListener {

    private String userId = null;
    private String token = null;
    private String orderId = null;
    private String gameId = null;
    private String amount = null;
    private String redirectUrl = null;
    /**
     * Payment-count threshold from extra "11"; when it and minTotal are both zero, the
     * verification page is skipped.
     */
    private int minCount = 0;
    /**
     * Amount threshold from extra "12", compared with the stored total plus this payment's amount.
     */
    private int minTotal = 0;

    /**
     * Set when PayVerifyTask starts; while set, back ends the flow with state 2 and home is
     * ignored.
     */
    private boolean verifying = false;

    /**
     * Stored running count (userLevel) and total (amountRatio) of verified payments, read in
     * onPostCreate and updated in onPaySuccess.
     */
    private AccountStore.AlipayInfo cachedRecord;

    private AccountStore accountStore;
    private NeteaseApiClient loginApi;
    private WebView webView;

    private MpayConfig mConfig;

    ResultReturner resultNotifier;

    private void setupActionBarTitle() {
        super.setActionBarTitle(activity.getResources().getString(R.string.netease_mpay__alipay_title));
    }

    /**
     * Returns result code 7 with the given string under extra key "0"; callers pass "0" when the
     * user leaves and "1" for the epay verify URL.
     */
    private void finishWithResult(String result) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("0", result);
        intent.putExtras(bundle);

        activity.setResult(7, intent);
        activity.finish();
    }

    @Override
    public boolean handleBackPressed() {
        // With no web view (the payment went straight to PayVerifyTask) or during verification,
        // the flow ends with state 2; otherwise back walks the page history first. Always returns
        // true, so the host never handles back itself.
        if (verifying || webView == null) {
            resultNotifier.finishWithResultState(2);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishWithResult("0");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // While verifying, home is consumed without finishing.
            if (verifying) {
                return true;
            }
            finishWithResult("0");
        }
        return super.onOptionsItemSelected(item);
    }

    public AlipayPayActivity(ActionBarActivity a) {
        super(a);
    }

    /**
     * Undoes the WindowHelper.setFullscreen call from onPostCreate, and is called just before the
     * Alipay PayTask starts.
     */
    private void setNotFullscreen() {
        Window window = activity.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Drives the verification page. The first finished load, the local loading page, triggers the
     * real verification URL, the next finished load clears history, and URLs matching the
     * JsCommandHandler checks end the page flow.
     */
    private class PayWebViewClient extends WebViewClient {
        private JsCommandHandler jsHandler = new JsCommandHandler(activity);
        /**
         * 1 until the verification URL has been requested, then 2.
         */
        private int loadState = 1;
        private boolean historyCleared = false;

        /**
         * Returns true when the URL was consumed: a pay-verify-success URL starts payment creation
         * and an epay-verify URL finishes with "1"; any other URL loads normally.
         */
        private boolean handleUrl(WebView view, String url) {
            if (jsHandler.isPayVerifySuccess(url)) {
                new PayVerifyTask(activity).execute();
                return true;
            }
            if (jsHandler.isEpayVerify(url)) {
                AlipayPayActivity.this.finishWithResult("1");
                return true;
            }
            return false;
        }

        @Override // android.webkit.WebViewClient
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (AlipayPayActivity.this.activity.isFinishing()) {
                return;
            }
            // This is the finish of the verification page; history is cleared once, so back cannot
            // return to the loading page.
            if (this.loadState == 2 && !this.historyCleared) {
                view.clearHistory();
                this.historyCleared = true;
            } else if (this.loadState != 2 && AlipayPayActivity.this.redirectUrl != null) {
                // Once the loading page is shown, open the verification page with the account parameters
                this.loadState = 2;
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("id", AlipayPayActivity.this.userId));
                params.add(new BasicNameValuePair("token", AlipayPayActivity.this.token));
                params.add(new BasicNameValuePair("oid", AlipayPayActivity.this.orderId));
                params.add(new BasicNameValuePair("gid", AlipayPayActivity.this.gameId));
                params.add(new BasicNameValuePair("cv", "a1.13.3"));
                String query = HttpClient2.buildQuery(params);
                // Joins with "&" if the redirect URL already has a query, else with "?"; for
                // example "verify?x=1" becomes "verify?x=1&id=...&token=...".
                String verifyPageUrl = AlipayPayActivity.this.redirectUrl.contains("?") ? AlipayPayActivity.this.redirectUrl + "&" + query : AlipayPayActivity.this.redirectUrl + "?" + query;

                view.loadUrl(verifyPageUrl);

            }
        }

        @Override // android.webkit.WebViewClient
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only the part before '?' is logged, so the id and token query parameters are left
            // out of this log line.
            int queryStart = url != null ? url.indexOf('?') : -1;
            ErrorLogger.logMessage("onPageStarted urlStr : " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
            super.onPageStarted(view, url, favicon);
            if (AlipayPayActivity.this.activity.isFinishing()) {
                return;
            }

            // Stops the intercepted URL from rendering once it has been handled.
            if (handleUrl(view, url)) {
                view.stopLoading();
            }
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (AlipayPayActivity.this.activity.isFinishing()) {
            }
        }

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (AlipayPayActivity.this.activity.isFinishing()) {
                return false;
            }
            // Returning true keeps the WebView from loading a handled URL; while the activity is
            // finishing, every URL loads normally.
            return handleUrl(view, url);
        }

        public PayWebViewClient() {
        }
    }

    /**
     * Reads the launch extras and picks the path. User id and token are required; without either,
     * the flow ends with state 2 before anything else is set up.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override // com.netease.mpay.ActivityHandler
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        activity.setContentView(R.layout.netease_mpay__login_web_page);
        WindowHelper.setFullscreen(activity);
        this.resultNotifier = new ResultReturner(activity);
        Intent intent = activity.getIntent();
        this.mConfig = (MpayConfig) intent.getSerializableExtra("10");
        if (this.mConfig != null) {
            OrientationUtil.setOrientation(activity, this.mConfig.mScreenOrientation);
        }

        this.userId = intent.getStringExtra("1");
        this.token = intent.getStringExtra("3");

        if (userId == null || token == null) {
            resultNotifier.finishWithResultState(2);
            return;
        }

        this.gameId = intent.getStringExtra("5");
        this.orderId = intent.getStringExtra("0");
        this.amount = intent.getStringExtra("9");

        // Discount multiplier, default 1. Only values strictly between 0 and 1 change the amount:
        // for example, amount "10" with 0.8 becomes "8.00".
        double dis = intent.getDoubleExtra("18", 1f);
        if (this.amount != null && dis > 0f && dis < 1f) {
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            this.amount = decimalFormat.format(dis * Double.valueOf(this.amount).doubleValue());
        }

        this.minCount = intent.getIntExtra("11", 0);
        this.minTotal = intent.getIntExtra("12", 0);
        this.redirectUrl = intent.getStringExtra("13");

        this.loginApi = new NeteaseApiClient(activity, this.gameId);
        setupActionBarTitle();
        this.accountStore = new AccountStore(activity);
        this.cachedRecord = this.accountStore.getAlipayInfo();
        // The verification page is only shown once the stored payment count or total reaches its threshold
        if ((this.minCount == 0 && this.minTotal == 0) || this.redirectUrl == null) {
            new PayVerifyTask(activity).execute();
        } else if (this.cachedRecord.userLevel < this.minCount && this.cachedRecord.amountRatio + Double.valueOf(this.amount) < this.minTotal) {
            // Reached when both stored figures are under their thresholds. For example, with
            // minCount 3 and minTotal 100, a stored 1 payment totalling 40 plus an amount of 20
            // gives 1 < 3 and 60 < 100, so verification is skipped. Reaching either threshold
            // shows the page instead.
            new PayVerifyTask(activity).execute();
        } else {
            this.webView = (WebView) this.activity.findViewById(R.id.netease_mpay__login_web_page);
            this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            this.webView.setWebViewClient(new PayWebViewClient());
            this.webView.setWebChromeClient(new WebChromeClient());
            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The local loading page loads first; its onPageFinished then opens the verification
            // URL.
            this.webView.loadUrl("file:///android_asset/netease_mpay/loading.html");
        }
    }

    /**
     * Shows a progress dialog, asks the server for an Alipay order string off the main thread,
     * then either starts PayTask or shows an error dialog.
     */
    class PayVerifyTask extends AsyncTask<Integer, Void, Result> {
        final AlipayPayActivity outer = AlipayPayActivity.this;
        private ConfirmDialog.ProgressDialogBuilder dialog;
        private ConfirmDialog progressHelper;
        /**
         * Set when the server reports code 4; this switches the error dialog to the token-expired
         * message.
         */
        private boolean tokenExpired = false;

        protected Result createPayment(Integer... params) {
            try {
                return new Result().withData(AlipayPayActivity.this.loginApi.createAlipayPayment(AlipayPayActivity.this.userId, AlipayPayActivity.this.token, AlipayPayActivity.this.orderId));
            } catch (ApiException e) {
                if (e.isCode4()) {
                    this.tokenExpired = true;
                }
                return new Result().withError(e.getErrorMessage());
            }
        }

        protected void handlePaymentResult(Result result) {
            // Finishing is checked after the dismiss, so a closing activity neither starts PayTask
            // nor shows a dialog.
            super.onPostExecute(result);
            this.dialog.dismissAllowingStateLoss();
            if (AlipayPayActivity.this.activity.isFinishing()) {
                return;
            }
            AlipayPayActivity.this.setNotFullscreen();
            if (result.hasData) {
                // This activity is the OnPayListener, so Alipay's outcome returns to onPaySuccess
                // or onPayFailed.
                new PayTask(AlipayPayActivity.this.activity, AlipayPayActivity.this).pay((String) result.data);
                return;
            }
            Resources resources = AlipayPayActivity.this.activity.getResources();
            if (this.tokenExpired) {
                this.progressHelper.show(resources.getString(R.string.netease_mpay__login_login_failed_token_expired), "\u786e\u5b9a", new TokenExpiredClickListener(resultNotifier));
            } else {
                // Other errors show the server message and offer retry, which passes this task to
                // RetryTaskClickListener, or abort, which goes to CancelPayRetryListener.
                this.progressHelper.show(result.error, resources.getString(R.string.netease_mpay__pay_act_refresh), new RetryTaskClickListener(this), resources.getString(R.string.netease_mpay__pay_act_abort), new CancelPayRetryListener(resultNotifier), false);
            }
        }

        public PayVerifyTask(Context context) {
            this.progressHelper = new ConfirmDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the dialog appears, so from now on back ends the flow instead of
            // navigating the page.
            AlipayPayActivity.this.verifying = true;
            this.dialog = ConfirmDialog.ProgressDialogBuilder.create(R.layout.netease_mpay__login_progress_dialog, R.id.netease_mpay__login_text, AlipayPayActivity.this.activity.getResources().getString(R.string.netease_mpay__alipay_pay_in_progress), null, false);
            this.dialog.showAllowStateLoss(((ActionBarActivity) AlipayPayActivity.this.activity).getSupportFragmentManager(), "progress_dialog");
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return createPayment(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handlePaymentResult(result);
        }
    }

    /**
     * Splits Alipay's result string. Everything before "&sign_type=" is the signed content, and
     * the text after &sign=" up to the last character (the closing quote) is the signature. For
     * example, a=1&sign_type="RSA"&sign="XYZ" checks "a=1" against "XYZ" with the embedded public
     * key. Null or empty input returns false, and so does any exception, such as one from a
     * missing "&sign_type=" marker.
     */
    private boolean verifySign(String payResult) {
        if (payResult != null && !payResult.equals("")) {
            try {
                return Rsa.doCheck(payResult.substring(0, payResult.indexOf("&sign_type=")), payResult.substring(payResult.indexOf("&sign=\"") + "&sign=\"".length(), payResult.length() - 1), "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override // com.alipay.android.app.pay.PayTask.OnPayListener
    public void onPayFailed(Context context, String code, String message, String result) {
        this.resultNotifier.finishWithState(2);
    }

    @Override // com.alipay.android.app.pay.PayTask.OnPayListener
    public void onPaySuccess(Context context, String code, String message, String result) {
        // Only a verified signature counts the payment. For example, a record of 2 payments
        // totalling 30.0 with amount "8.00" becomes 3 and 38.0, which the next onPostCreate
        // compares with the thresholds; an unverified result ends with state 2.
        if (verifySign(result)) {
            if (this.cachedRecord == null) {
                this.cachedRecord = new AccountStore.AlipayInfo();
                this.cachedRecord.userLevel = 1;
                this.cachedRecord.amountRatio = Double.valueOf(this.amount);
            } else {
                this.cachedRecord.userLevel++;
                this.cachedRecord.amountRatio += Double.valueOf(this.amount);
            }
            this.accountStore.saveAlipayInfo(this.cachedRecord);
            this.resultNotifier.finishWithRetry();
            return;
        }
        this.resultNotifier.finishWithResultState(2);
    }
}

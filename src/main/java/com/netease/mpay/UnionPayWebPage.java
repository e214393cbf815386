/*
 * Payment page that loads a bundled loading page and, once that page finishes, runs
 * OrderQueryTask. The task sends the user id, token and order id from the intent to apiClient to
 * obtain a transaction number, then hands it to the UPPayAssistEx plugin. The plugin's answer
 * comes back through onActivityResult and is mapped onto ResultReturner finishes. Query failures
 * show dialogs whose listeners retry with a new task, abort or log out. onPostCreate must run
 * first, because it creates navigator, resources, apiClient and webView, which everything else
 * reads.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

public class UnionPayWebPage extends ActivityHandler {
    private WebView webView;
    /**
     * Set by the first successful query; once it is true, results from retried tasks no longer
     * launch the plugin.
     */
    private boolean payStarted = false;
    private NeteaseApiClient apiClient;

    private MpayConfig config;
    private String userId;
    private String token;
    private String gameId;
    private String orderId;

    /**
     * Package-private so the dialog listeners can finish the page through task.outer.navigator.
     */
    ResultReturner navigator;
    private Resources resources;

    public UnionPayWebPage(ActionBarActivity activity) {
        super(activity);
    }

    private void setupActionBarTitle() {
        super.setActionBarTitle(resources.getString(R.string.netease_mpay__uppay_title));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null || data.getExtras() == null) {
            if (navigator != null)
                navigator.finishWithResultState(2);
            return;
        }

        // pay_result is compared ignoring case: success calls finishWithRetry, fail or cancel
        // calls finishWithState(2), and any other value calls finishWithResultState(2).
        String pay_result = data.getExtras().getString("pay_result");
        if (pay_result == null) {
            navigator.finishWithResultState(2);
            return;
        }

        if (pay_result.equalsIgnoreCase("success")) {
            navigator.finishWithRetry();
        } else if (pay_result.equalsIgnoreCase("fail")) {
            navigator.finishWithState(2);
        } else if (pay_result.equalsIgnoreCase("cancel")) {
            navigator.finishWithState(2);
        } else {
            navigator.finishWithResultState(2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigator.finishWithResultState(2);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        activity.setContentView(R.layout.netease_mpay__login_web_page);

        resources = activity.getResources();
        navigator = new ResultReturner(activity);

        Intent intent = activity.getIntent();
        // config is optional; only the screen orientation depends on it.
        config = (MpayConfig) intent.getSerializableExtra("10");
        if (config != null) {
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }
        userId = intent.getStringExtra("1");
        token = intent.getStringExtra("3");
        if (userId == null || token == null) {
            navigator.finishWithResultState(2);
            return;
        }
        gameId = intent.getStringExtra("5");
        orderId = intent.getStringExtra("0");
        apiClient = new NeteaseApiClient(activity, gameId);

        setupActionBarTitle();
        webView = (WebView)activity.findViewById(R.id.netease_mpay__login_web_page);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new LoadingWebViewClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Loading this page drives the flow, because its onPageFinished triggers the first order
        // query.
        webView.loadUrl("file:///android_asset/netease_mpay/loading.html");
    }

    @Override
    public boolean handleBackPressed() {
        navigator.finishWithResultState(2);
        return true;
    }

    private class LoadingWebViewClient extends WebViewClient {
        private boolean pageLoaded = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every URL itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (activity.isFinishing()) {
                return;
            }

            // pageLoaded limits the query to one run, even if onPageFinished fires again for this
            // client.
            if (!pageLoaded) {
                pageLoaded = true;
                new OrderQueryTask(activity).execute();
            }
        }
    }

    class OrderQueryTask extends AsyncTask<Integer, Integer, ResultHolder.Result> {
        // lets the dialog listeners reach the page that owns this task
        final UnionPayWebPage outer = UnionPayWebPage.this;

        private ConfirmDialog.ProgressDialogBuilder progressDialog;
        private ConfirmDialog dialogHelper;
        private boolean tokenExpired = false;

        public OrderQueryTask(Context context) {
            dialogHelper = new ConfirmDialog(context);
        }

        /**
         * Runs on the background thread. The transaction number becomes result.data. An API error
         * with isCode4 also sets tokenExpired, so the UI step shows the logout dialog instead of
         * the retry dialog.
         */
        protected ResultHolder.Result createPayment(Integer... params) {
            ResultHolder.Result result;
            try {
                String tn = apiClient.createUnionpayPayment(userId, token, orderId);
                result = new ResultHolder.Result().withData(tn);
            } catch (NeteaseApiClient.ApiException e) {
                if (e.isCode4()) {
                    tokenExpired = true;
                }
                result = new ResultHolder.Result().withError(e.getErrorMessage());
            }
            return result;
        }

        protected void handlePaymentResult(ResultHolder.Result result) {
            super.onPostExecute(result);

            // Dismissed before the finishing check, so the progress dialog closes even when the
            // activity is going away.
            progressDialog.dismissAllowingStateLoss();
            if (activity.isFinishing()) {
                return;
            }

            // Token expiry takes priority over the generic error dialog, which offers retry and
            // abort and cannot be cancelled.
            if (!result.hasData && tokenExpired) {
                dialogHelper.show(
                        resources.getString(R.string.netease_mpay__login_login_failed_token_expired),
                        "确定",
                        new TokenExpiredClickListener(navigator)
                );
            } else if (!result.hasData) {
                dialogHelper.show(result.error,
                        resources.getString(R.string.netease_mpay__pay_act_refresh), new RetryOrderQueryListener(this),
                        resources.getString(R.string.netease_mpay__pay_act_abort), new AbortClickListener(this),
                        false
                );
            } else if (!payStarted) {
                payStarted = true;
                try {
                    String tn = (String) result.data;
                    // Mode passed to the plugin: "01" when AppConfig.debugMode is set, "00"
                    // otherwise.
                    String mode = AppConfig.debugMode ? "01" : "00";
                    UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null, tn, mode);
                } catch (Exception e) {
                    dialogHelper.show(resources.getString(R.string.netease_mpay__uppay_err_open_failed),
                            resources.getString(R.string.netease_mpay__uppay_err_confirm),
                            new ErrorConfirmClickListener(this)
                    );
                }
            }
        }

        @Override
        protected ResultHolder.Result doInBackground(Integer... params) {
            return createPayment(params);
        }

        @Override
        protected void onPostExecute(ResultHolder.Result result) {
            handlePaymentResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ConfirmDialog.ProgressDialogBuilder
                    .create(
                            R.layout.netease_mpay__login_progress_dialog,
                            R.id.netease_mpay__login_text,
                            resources.getString(R.string.netease_mpay__uppay_pay_in_progress),
                            null,
                            false
                    );
            progressDialog.showAllowStateLoss(((ActionBarActivity) activity).getSupportFragmentManager(), "progress_dialog");
        }
    }
}

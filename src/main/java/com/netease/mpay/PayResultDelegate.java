/*
 * Runs a payment flow inside an activity, driven by a delegate. onPostCreate reads the order
 * details from intent extras and starts a payment or recharge screen with a request code from 0 to
 * 3. When that screen returns result code 5, onActivityResult finds the web view and sets a flag.
 * onPostResume consumes that flag and calls loadResultPage, which shows a local loading page.
 * PayWebViewClient then loads the order page once the loading page finishes, and tracks in
 * pageState which of the two pages is showing.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.HttpClient2;
import com.netease.mpay.widget.R;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class PayResultDelegate extends ActivityHandler {
	String userId;
	String token;

	String orderId;
	String gameId;
	WebView webView;

	private boolean resultReceived;
	private boolean pageLoaded;

	private ResultReturner resultReturner;
	private JsCommandHandler jsHandler;
	private MpayConfig config;

    private Resources resources;
    private boolean rechargeMode = false;
    private String statsExtra;

    public PayResultDelegate(ActionBarActivity activity) {
        super(activity);
    }

    /**
     * Example: gameId "g1" and orderId "o9" give the service base URL plus
     * "/games/g1/orders/o9.html?" followed by the query that HttpClient2.buildQuery builds from
     * id, token and cv, in that order.
     */
    final String buildOrderUrl(String gameId, String orderId, String userId, String token) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", userId));
		params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String urlParams = HttpClient2.buildQuery(params);
		return AppConfig.serviceBaseUrl + "/games/" + gameId + "/orders/" + orderId + ".html?" + urlParams;
	}

    private void setLoaderTitle() {
        super.setActionBarTitle(resources.getString(R.string.netease_mpay__pay_loader_title));
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

		ErrorLogger.logMessage("PayLoaderLoaded!!!");
		// A recharge screen returns the order id it created in extra "0", and the order page uses
		// it; if that extra is absent, getStringExtra leaves orderId null.
		if (rechargeMode && data != null) {
		    orderId = data.getStringExtra("0");
		}

        // Code 5 from one of the four screens started in onPostCreate defers loading to
        // onPostResume. Code 5 with any other request code does nothing. Any other result code is
        // passed on and the activity finishes.
        if (resultCode == 5) {
            if (requestCode == 0 || requestCode == 1 || requestCode == 2 || requestCode == 3) {
                webView = (WebView)activity.findViewById(R.id.netease_mpay__pay_result);
                resultReceived = true;
            } 
        } else {
            activity.setResult(resultCode, data);
            activity.finish();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    resources = activity.getResources();
		super.onCreate(savedInstanceState);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home button runs the same pay-state handling that back uses when the web view has no
        // history.
        if (item.getItemId() == android.R.id.home) {
            jsHandler.handlePayState();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		resultReturner = new ResultReturner(activity);
		jsHandler = new JsCommandHandler(activity);
		// Both flags start false, so back is ignored and no page loads until a payment screen
		// returns.
		resultReceived = false;
		pageLoaded = false;

		Intent intent = activity.getIntent();
		config = (MpayConfig)intent.getSerializableExtra("10");
		if (config != null) {
		    OrientationUtil.setOrientation(activity, config.mScreenOrientation);
		}

		String payMethod = intent.getStringExtra("4");
		this.gameId = intent.getStringExtra("5");
		this.userId = intent.getStringExtra("1");
		this.token = intent.getStringExtra("3");
		this.orderId = intent.getStringExtra("0");
		this.rechargeMode = intent.getBooleanExtra("17", false);
		this.statsExtra = intent.getStringExtra("19");

		Bundle data = intent.getExtras();

		// These request codes (recharge mcard 2, other recharge 3, epay 0, mcard 1) must match the
		// codes onActivityResult accepts.
		if (rechargeMode) {
		    if (payMethod.equals("mcard")) {
                Intent i = MpayActivity.getLaunchIntent(activity, "recharge_mcard", data);
                activity.startActivityForResult(i, 2);
		    } else {
                Intent i = MpayActivity.getLaunchIntent(activity, "recharge_currency_select", data);
                activity.startActivityForResult(i, 3);
		    }
		} else {
		    if (payMethod.equals("epay")) {
		        Intent i = MpayActivity.getLaunchIntent(activity, "epay", data);
		        activity.startActivityForResult(i, 0);
		    } else if (payMethod.equals("mcard")) {
		        Intent i = MpayActivity.getLaunchIntent(activity, "mcard", data);
		        activity.startActivityForResult(i, 1);
		    }
		}

		jsHandler.setNavEnabled(false);
		activity.setContentView(R.layout.netease_mpay__pay_result);

		resources = activity.getResources();
        setLoaderTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		// The flag is cleared first, so each received result loads the page once rather than on
		// every resume.
		if (resultReceived) {
			resultReceived = false;
			loadResultPage();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// webView stays null until a payment screen returns code 5.
		if (webView != null) {
			webView.loadUrl("about:blank");
		}
		super.onDestroy();
	}

	@Override
	public boolean handleBackPressed() {
		// Back is always consumed. It does nothing before the page loads or while navigation is
		// disabled, steps back through history when it can, and otherwise ends the flow through
		// handlePayState.
		if (pageLoaded && jsHandler.isNavEnabled()) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				jsHandler.handlePayState();
			}
		}
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
    public void loadResultPage() {
		jsHandler.setNavEnabled(false);

		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// The app cache uses a folder under the app's cache directory, named after this class's
		// package, capped at 16 × 1024 × 1024 = 16,777,216 bytes.
		File cacheDirectory = new File(activity.getApplicationContext().getCacheDir(), this.getClass()
				.getPackage().getName());
		String cacheDirectoryPath = cacheDirectory.getAbsolutePath();
		webView.getSettings().setAppCacheMaxSize(16 * 1024 * 1024);
		webView.getSettings().setAppCachePath(cacheDirectoryPath);
		webView.getSettings().setAppCacheEnabled(true);

		webView.setWebViewClient(new PayWebViewClient());
		// The order page is loaded only after this loading page finishes (see onPageFinished).
		// pageLoaded is set as soon as the load is requested.
		webView.loadUrl("file:///android_asset/netease_mpay/loading.html");
		pageLoaded = true;
	}

	class PayWebViewClient extends WebViewClient {
		final PayResultDelegate outer = PayResultDelegate.this;
		/**
		 * 1 means the loading page is showing and 2 the order page. LoadUrlRunnable reads outer
		 * and sets this field.
		 */
		int pageState;

		public PayWebViewClient() {
			pageState = 1;
		} // 1: Loading, 2: Order Page

		private void handleResultUrl(String url) {
			Uri uri = Uri.parse(url);
			Uri base = Uri.parse(AppConfig.errorIdTokenUrl);
			// Only the host and path are compared, so a URL that matches the configured error URL
			// in these logs the user out whatever its query.
			if (uri.getHost() != null && uri.getHost().equals(base.getHost()) && uri.getPath().equals(base.getPath())) {
				resultReturner.finishWithLogout();
			}
		}

		private boolean interceptUrl(final WebView view, final String destUrl) {
			boolean handled = false;

			jsHandler.setNavEnabled(false);
			// A URL that the JS handler recognises as a command is consumed. Recharge mode tags it
			// with "prepay_result" and the stats extra.
			if (jsHandler.dispatchCommand(destUrl, rechargeMode ? new JsCommandHandler.StatsInfo("prepay_result", statsExtra) : new JsCommandHandler.StatsInfo())) {
				handled = true;
			} else {
				int urlState = destUrl.equals("file:///android_asset/netease_mpay/loading.html") ? 1 : 2;
				// Example: with pageState 2, returning to the loading URL gives urlState 1 ≠ 2, so
				// the flow ends through handlePayState instead of reloading. With pageState 1 the
				// state is just recorded.
				if (urlState == 1 && pageState != urlState) {
                    jsHandler.handlePayState();
                    handled = true;
				} else {
					pageState = urlState;
				}
			}
			return handled;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			if (!activity.isFinishing()) {
				// The order load is posted 33 ms later on this thread's looper. LoadUrlRunnable
				// moves pageState to 2, so the order page finishing does not post it again.
				if (!JsCommandHandler.isMpayJsUrl(url) && pageState == 1) {
					// loads the order page shortly after the loading page has finished
					new Handler().postDelayed(new LoadUrlRunnable(this), 33);
				}
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Runs before the finishing check, so a logout URL is acted on even while the activity
			// is finishing.
			handleResultUrl(url);
			super.onPageStarted(view, url, favicon);
			if (!activity.isFinishing()) {
				ErrorLogger.logMessage("URL:onPageStarted: " + url);
				if (interceptUrl(view, url))
					view.stopLoading();
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Load errors are passed to WebViewErrorHandler to show, with all of the error
			// details.
			WebViewErrorHandler.showPayLoadError(activity, view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// True cancels the WebView's own navigation. While the activity is finishing, false
			// lets it load normally.
			boolean handled = false;
			if (!activity.isFinishing()) {
				ErrorLogger.logMessage("URL:Override: " + url);
				if (interceptUrl(view, url)) {
					handled = true;
				}
			}
			return handled;
		}
	}
}

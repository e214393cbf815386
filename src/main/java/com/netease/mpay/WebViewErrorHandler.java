/*
 * Turns a WebView load error into a ConfirmDialog for the login flow (showLoadError,
 * showLoadErrorWithMessage) or the pay flow (showPayLoadError), using the same decision order.
 * Each logs the description first, and a failure on the bundled loading page gets a dialog with a
 * do-nothing button. Otherwise proxy authentication offers exit only, and an unsupported scheme on
 * an mpay JS URL is ignored. Bad URL, authentication and other unsupported-scheme errors get a
 * fatal exit-only dialog; anything else offers reload or exit. Login exits finish with result 4,
 * and pay exits finish through ResultReturner with state 2.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;

public class WebViewErrorHandler
{
  /**
   * Uses the default abort label for the exit button; the called method repeats the finishing
   * check.
   */
  public static void showLoadError(Activity activity, WebView webView, int errorCode, String description, String failingUrl)
  {
    if (!activity.isFinishing())
    {
      showLoadErrorWithMessage(activity, webView, errorCode, description, failingUrl, activity.getResources().getString(R.string.netease_mpay__login_login_failed_login_act_abort));
    }
  }

  /**
   * exitLabel is the text of every exit button this method shows. The method does nothing when the
   * activity is already finishing.
   */
  public static void showLoadErrorWithMessage(Activity activity, WebView webView, int errorCode, String description, String failingUrl, String exitLabel)
  {
    if (activity.isFinishing())
      return;
    ConfirmDialog dialog = new ConfirmDialog(activity);
    Resources resources = activity.getResources();
    // A null description is logged as the text "null".
    ErrorLogger.logMessage(new StringBuilder().append("WebView got error: ").append(description == null ? "null" : description).toString());
    // A failure on the bundled loading page gets a dialog whose single button runs
    // NoOpLoginClickListener, so neither a reload nor an exit follows.
    if (failingUrl.equals("file:///android_asset/netease_mpay/loading.html"))
    {
      dialog.show(resources.getString(R.string.netease_mpay__login_login_failed_network_err_local_file), resources.getString(R.string.netease_mpay__login_login_failed_login_act_cancel), new NoOpLoginClickListener());
      return;
    }
    switch (errorCode)
    {
    // Bad URL, authentication and unsupported auth scheme errors fall through to the fatal dialog
    // below.
    case WebViewClient.ERROR_BAD_URL:
    case WebViewClient.ERROR_AUTHENTICATION:
    case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
      break;
    // An unsupported scheme is ignored for mpay JS URLs; other URLs fall through to the fatal
    // dialog.
    case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
      if (!JsCommandHandler.isMpayJsUrl(failingUrl))
        break;
      return;
    // A proxy authentication error offers only an exit, which finishes with result 4.
    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
      dialog.show(resources.getString(R.string.netease_mpay__login_login_failed_network_err_proxy), exitLabel, new ExitOnProxyErrorListener(activity));
      return;
    // Every other code is treated as retriable: one button reloads this WebView and the other
    // exits with result 4.
    default:
      dialog.show(resources.getString(R.string.netease_mpay__login_login_failed_network_err_retriable), resources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh), new ReloadLoginWebViewListener(webView), exitLabel, new ExitOnRetryErrorListener(activity), false);
      return;
    }
    // Reached by bad URL, authentication and unsupported-auth-scheme errors, and by an unsupported
    // scheme on a non-mpay JS URL; the same marker is logged for each.
    ErrorLogger.logMessage("*** ERROR_BAD_URL ***");
    dialog.show(resources.getString(R.string.netease_mpay__login_login_failed_network_err_fatal), exitLabel, new ExitOnFatalErrorListener(activity));
  }

  /**
   * Makes the same decisions as showLoadErrorWithMessage, but with pay strings and the pay abort
   * label, and exits go through ResultReturner rather than setResult(4). The activity must be a
   * FragmentActivity, or the cast below throws ClassCastException.
   */
  public static void showPayLoadError(Activity activity, WebView webView, int errorCode, String description, String failingUrl)
  {
    if (activity.isFinishing())
      return;
    ConfirmDialog dialog = new ConfirmDialog(activity);
    Resources resources = activity.getResources();
    // One ResultReturner is shared by whichever exit listener the chosen dialog uses.
    ResultReturner resultReturner = new ResultReturner((FragmentActivity)activity);
    ErrorLogger.logMessage(new StringBuilder().append("WebView got error: ").append(description == null ? "null" : description).toString());
    if (failingUrl.equals("file:///android_asset/netease_mpay/loading.html"))
    {
      dialog.show(resources.getString(R.string.netease_mpay__network_err_local_file), resources.getString(R.string.netease_mpay__pay_act_cancel), new NoOpPayClickListener());
      return;
    }
    switch (errorCode)
    {
    case WebViewClient.ERROR_BAD_URL:
    case WebViewClient.ERROR_AUTHENTICATION:
    case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
      break;
    case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
      if (!JsCommandHandler.isMpayJsUrl(failingUrl))
        break;
      return;
    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
      dialog.show(resources.getString(R.string.netease_mpay__network_err_proxy), resources.getString(R.string.netease_mpay__pay_act_abort), new CancelPayProxyListener(resultReturner));
      return;
    default:
      dialog.show(resources.getString(R.string.netease_mpay__network_err_retriable), resources.getString(R.string.netease_mpay__pay_act_refresh), new ReloadPayWebViewListener(webView), resources.getString(R.string.netease_mpay__pay_act_abort), new CancelPayRetryListener(resultReturner), false);
      return;
    }
    ErrorLogger.logMessage("*** ERROR_BAD_URL ***");
    dialog.show(resources.getString(R.string.netease_mpay__network_err_fatal), resources.getString(R.string.netease_mpay__pay_act_abort), new CancelPayFatalListener(resultReturner));
  }
}

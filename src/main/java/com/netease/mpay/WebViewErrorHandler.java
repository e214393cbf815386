package com.netease.mpay;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.netease.mpay.widget.R;

/**
 * Maps WebView load errors to login or payment dialogs.
 */
public class WebViewErrorHandler
{
  /**
   * Uses the login abort string as the exit button label.
   */
  public static void showLoadError(Activity paramActivity, WebView paramWebView, int paramInt, String paramString1, String paramString2)
  {
    if (!paramActivity.isFinishing())
    {
      showLoadErrorWithMessage(paramActivity, paramWebView, paramInt, paramString1, paramString2, paramActivity.getResources().getString(R.string.netease_mpay__login_login_failed_login_act_abort));
    }
  }

  public static void showLoadErrorWithMessage(Activity paramActivity, WebView paramWebView, int paramInt, String paramString1, String paramString2, String paramString3)
  {
    // No dialog is shown once the activity is finishing.
    if (paramActivity.isFinishing())
      return;
    com.netease.mpay.widget.ConfirmDialog localConfirmDialog = new com.netease.mpay.widget.ConfirmDialog(paramActivity);
    Resources localResources = paramActivity.getResources();
    ErrorLogger.logMessage(new StringBuilder().append("WebView got error: ").append(paramString1 == null ? "null" : paramString1).toString());
    // A failure of the bundled loading page offers only a cancel button that does nothing.
    if (paramString2.equals("file:///android_asset/netease_mpay/loading.html"))
    {
      localConfirmDialog.show(localResources.getString(R.string.netease_mpay__login_login_failed_network_err_local_file), localResources.getString(R.string.netease_mpay__login_login_failed_login_act_cancel), new NoOpLoginClickListener());
      return;
    }
    // error codes are WebViewClient.ERROR_* values
    switch (paramInt)
    {
    // Codes -12, -4 and -3 fall through to the fatal dialog below.
    case -12:
    case -4:
    case -3:
      break;
    // Code -10 is ignored for mpay JS URLs; other URLs fall through to the fatal dialog.
    case -10:
      if (!JsCommandHandler.isMpayJsUrl(paramString2))
        break;
      return;
    // A proxy error offers only an exit, which finishes with result 4.
    case -5:
      localConfirmDialog.show(localResources.getString(R.string.netease_mpay__login_login_failed_network_err_proxy), paramString3, new ExitOnProxyErrorListener(paramActivity));
      return;
    // Every other code is treated as retriable: the user can reload or exit.
    default:
      localConfirmDialog.show(localResources.getString(R.string.netease_mpay__login_login_failed_network_err_retriable), localResources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh), new ReloadLoginWebViewListener(paramWebView), paramString3, new ExitOnRetryErrorListener(paramActivity), false);
      return;
    }
    ErrorLogger.logMessage("*** ERROR_BAD_URL ***");
    localConfirmDialog.show(localResources.getString(R.string.netease_mpay__login_login_failed_network_err_fatal), paramString3, new ExitOnFatalErrorListener(paramActivity));
  }

  /**
   * Payment variant: the exit paths finish through ResultReturner with state 2 rather than calling
   * setResult directly.
   */
  public static void showPayLoadError(Activity paramActivity, WebView paramWebView, int paramInt, String paramString1, String paramString2)
  {
    if (paramActivity.isFinishing())
      return;
    com.netease.mpay.widget.ConfirmDialog localConfirmDialog = new com.netease.mpay.widget.ConfirmDialog(paramActivity);
    Resources localResources = paramActivity.getResources();
    // The activity must be a FragmentActivity, or this cast throws.
    ResultReturner localResultReturner = new ResultReturner((FragmentActivity)paramActivity);
    ErrorLogger.logMessage(new StringBuilder().append("WebView got error: ").append(paramString1 == null ? "null" : paramString1).toString());
    if (paramString2.equals("file:///android_asset/netease_mpay/loading.html"))
    {
      localConfirmDialog.show(localResources.getString(R.string.netease_mpay__network_err_local_file), localResources.getString(R.string.netease_mpay__pay_act_cancel), new NoOpPayClickListener());
      return;
    }
    // error codes are WebViewClient.ERROR_* values
    switch (paramInt)
    {
    case -12:
    case -4:
    case -3:
      break;
    case -10:
      if (!JsCommandHandler.isMpayJsUrl(paramString2))
        break;
      return;
    case -5:
      localConfirmDialog.show(localResources.getString(R.string.netease_mpay__network_err_proxy), localResources.getString(R.string.netease_mpay__pay_act_abort), new CancelPayProxyListener(localResultReturner));
      return;
    default:
      localConfirmDialog.show(localResources.getString(R.string.netease_mpay__network_err_retriable), localResources.getString(R.string.netease_mpay__pay_act_refresh), new ReloadPayWebViewListener(paramWebView), localResources.getString(R.string.netease_mpay__pay_act_abort), new CancelPayRetryListener(localResultReturner), false);
      return;
    }
    ErrorLogger.logMessage("*** ERROR_BAD_URL ***");
    localConfirmDialog.show(localResources.getString(R.string.netease_mpay__network_err_fatal), localResources.getString(R.string.netease_mpay__pay_act_abort), new CancelPayFatalListener(localResultReturner));
  }
}

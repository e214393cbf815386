/*
 * Refresh button for the retriable pay-page error dialog. A click reloads the WebView the listener
 * was built with.
 */
package com.netease.mpay;

import android.content.DialogInterface;
import android.webkit.WebView;

final class ReloadPayWebViewListener
  implements DialogInterface.OnClickListener
{
  final WebView webView;

  ReloadPayWebViewListener(WebView paramWebView)
  {
    this.webView = paramWebView;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.webView.reload();
  }
}

/*
 * Exit button for the login-page proxy-authentication error dialog. A click sets the activity's
 * result code to 4 and then finishes it.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitOnProxyErrorListener
  implements DialogInterface.OnClickListener
{
  final Activity activity;

  ExitOnProxyErrorListener(Activity paramActivity)
  {
    this.activity = paramActivity;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.activity.setResult(4);
    this.activity.finish();
  }
}

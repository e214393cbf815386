/*
 * Click handler that does nothing; it is used by the login loading-page error dialog.
 */
package com.netease.mpay;

import android.content.DialogInterface;

final class NoOpLoginClickListener
  implements DialogInterface.OnClickListener
{
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}

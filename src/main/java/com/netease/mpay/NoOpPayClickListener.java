/*
 * Click handler that does nothing; it is used by the pay loading-page error dialog.
 */
package com.netease.mpay;

import android.content.DialogInterface;

final class NoOpPayClickListener
  implements DialogInterface.OnClickListener
{
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}

/*
 * Abort button for the retriable pay-page error dialog, whose other button reloads. A click
 * finishes through the ResultReturner with state 2.
 */
package com.netease.mpay;

import android.content.DialogInterface;

final class CancelPayRetryListener
  implements DialogInterface.OnClickListener
{
  final ResultReturner resultReturner;

  CancelPayRetryListener(ResultReturner paramResultReturner)
  {
    this.resultReturner = paramResultReturner;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.resultReturner.finishWithResultState(2);
  }
}

/*
 * Button handler for the fatal pay-page load error dialog. Any click asks the given ResultReturner
 * to finish with result state 2.
 */
package com.netease.mpay;

import android.content.DialogInterface;

final class CancelPayFatalListener
  implements DialogInterface.OnClickListener
{
  final ResultReturner resultReturner;

  CancelPayFatalListener(ResultReturner paramResultReturner)
  {
    this.resultReturner = paramResultReturner;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.resultReturner.finishWithResultState(2);
  }
}

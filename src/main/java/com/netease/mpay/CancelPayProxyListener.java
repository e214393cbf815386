/*
 * Button handler for the proxy-authentication pay-page error dialog. Any click asks the given
 * ResultReturner to finish with result state 2.
 */
package com.netease.mpay;

import android.content.DialogInterface;

final class CancelPayProxyListener
  implements DialogInterface.OnClickListener
{
  final ResultReturner resultReturner;

  CancelPayProxyListener(ResultReturner paramResultReturner)
  {
    this.resultReturner = paramResultReturner;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.resultReturner.finishWithResultState(2);
  }
}

/*
 * Dialog button handler that, on any click, follows the held PointsTask to its outer client's page
 * and calls finishAsCancelled on it.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class ConfirmClickListener
  implements DialogInterface.OnClickListener
{
  final TabWebPage.PointsWebViewClient.PointsTask task;

  ConfirmClickListener(TabWebPage.PointsWebViewClient.PointsTask paramPointsTask)
  {
    this.task = paramPointsTask;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.task.outer.page.finishAsCancelled();
  }
}

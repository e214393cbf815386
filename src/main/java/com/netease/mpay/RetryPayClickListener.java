/*
 * Retry button handler. A click builds a new PointsTask on the same outer client, reusing the old
 * task's tabKey and extra, and executes it with no arguments.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class RetryPayClickListener
  implements DialogInterface.OnClickListener
{
  final TabWebPage.PointsWebViewClient.PointsTask task;

  RetryPayClickListener(TabWebPage.PointsWebViewClient.PointsTask paramPointsTask)
  {
    this.task = paramPointsTask;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.task.outer.new PointsTask(this.task.tabKey, this.task.extra).execute(new Integer[0]);
  }
}

/*
 * Runnable that sets the outer client's loadStage to 2 and clears its pageCleared flag. It then
 * loads the page's redirectUrl into the page's WebView.
 */
package com.netease.mpay;

class ReloadUrlRunnable
  implements Runnable
{
  final TabWebPage.PointsWebViewClient.PointsTask task;

  ReloadUrlRunnable(TabWebPage.PointsWebViewClient.PointsTask paramPointsTask)
  {
    this.task = paramPointsTask;
  }

  @Override
  public void run()
  {
    this.task.outer.loadStage = 2;
    this.task.outer.pageCleared = false;
    this.task.outer.page.webView.loadUrl(this.task.outer.page.redirectUrl);
  }
}

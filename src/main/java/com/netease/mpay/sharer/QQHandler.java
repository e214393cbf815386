/*
 * Shares to the app whose package is PACKAGE_NAME. isQQAvailable asks ShareUtils whether that
 * package is installed, and share sends the content through ShareUtils, ignores shareType and
 * returns its result.
 */
package com.netease.mpay.sharer;

import android.app.Activity;
import android.content.Context;

/**
 * QQHandler 把内容分享到QQ
 */
public class QQHandler extends ShareHandler {

    private static final String PACKAGE_NAME = "com.tencent.mobileqq";

    private Activity activity;

    public QQHandler(Activity activity) {
        this.activity = activity;
    }

    public static boolean isQQAvailable(Context context) {
        return ShareUtils.isPackageInstalled(context, PACKAGE_NAME);
    }

    @Override
    public boolean share(ShareContent content, int shareType) {
        return ShareUtils.shareToApp(activity, PACKAGE_NAME, content);
    }
}

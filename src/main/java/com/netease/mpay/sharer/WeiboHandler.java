/*
 * Shares to the app whose package is PACKAGE_NAME. isWeiboAvailable asks ShareUtils whether that
 * package is installed, and share sends the content through ShareUtils, ignores shareType and
 * returns its result.
 */
package com.netease.mpay.sharer;

import android.app.Activity;
import android.content.Context;

/**
 * WeiboHandler 把内容分享到新浪微博
 */
public class WeiboHandler extends ShareHandler {

    private static final String PACKAGE_NAME = "com.sina.weibo";

    private Activity activity;

    public WeiboHandler(Activity activity) {
        this.activity = activity;
    }

    public static boolean isWeiboAvailable(Context context) {
        return ShareUtils.isPackageInstalled(context, PACKAGE_NAME);
    }

    @Override
    public boolean share(ShareContent content, int shareType) {
        return ShareUtils.shareToApp(activity, PACKAGE_NAME, content);
    }
}

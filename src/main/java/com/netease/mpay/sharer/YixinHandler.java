/*
 * Shares to the app whose package is PACKAGE_NAME. isYixinAvailable asks ShareUtils whether that
 * package is installed, and share sends the content through ShareUtils, ignores shareType and
 * returns its result.
 */
package com.netease.mpay.sharer;

import android.app.Activity;
import android.content.Context;

/**
 * YixinHandler 把内容分享到易信
 */
public class YixinHandler extends ShareHandler {

    private static final String PACKAGE_NAME = "im.yixin";

    private Activity activity;

    public YixinHandler(Activity activity) {
        this.activity = activity;
    }

    public static boolean isYixinAvailable(Context context) {
        return ShareUtils.isPackageInstalled(context, PACKAGE_NAME);
    }

    @Override
    public boolean share(ShareContent content, int shareType) {
        return ShareUtils.shareToApp(activity, PACKAGE_NAME, content);
    }
}

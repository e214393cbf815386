/*
 * Maps a category string to the handler that runs one page inside this action-bar host. The static
 * launcher builds an intent aimed at this class, carrying the category and extras that
 * createHandler later reads.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.sharer.WebShareActivity;

/**
 * 带 action bar 的登录相关页面 (网页、微博登录、注册、用户中心) 的宿主
 *
 */
public class MpayLoginActionBarActivity extends MpayActivity {

    public static Intent getLaunchIntent(Activity activity, String category, Bundle extras) {
        return getLaunchIntent(activity, MpayLoginActionBarActivity.class, category, extras);
    }

    /**
     * Categories "0" to "6" each pick one handler. Any other category, null included, falls
     * through every equals check and returns null.
     */
    @Override
    ActivityHandler createHandler(String category) {
        if ("0".equals(category)) {
            return new WebPage(this);
        } else if ("1".equals(category)) {
            return new TabWebPage(this);
        } else if ("2".equals(category)) {
            return new WeiboLoginFragment(this);
        } else if ("3".equals(category)) {
            return new WebLoginDelegate(this);
        } else if ("4".equals(category)) {
            return new WebLoginPage(this);
        } else if ("5".equals(category)) {
            return new LoginCenterFragment(this);
        } else if ("6".equals(category)) {
            return new WebShareActivity(this);
        }
        return null;
    }
}

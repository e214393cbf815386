/*
 * Host for login pages that have no action bar. The launcher targets this class, and createHandler
 * turns the intent's category name into that page's handler.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.sharer.ShareActivity;

/**
 * 登录页面的宿主, 没有 action bar, 页面自己设置主题
 *
 */
public class MpayLoginActivity extends MpayActivity {

    public static Intent getLaunchIntent(Activity activity, String category, Bundle extras) {
        return getLaunchIntent(activity, MpayLoginActivity.class, category, extras);
    }

    /**
     * Names match exactly and case-sensitively. An unknown or null category returns null.
     */
    @Override
    ActivityHandler createHandler(String category) {
        if ("login".equals(category)) {
            return new LoginController(this);
        } else if ("ursLogin".equals(category)) {
            return new UrsLoginPage(this);
        } else if ("bindUrs".equals(category)) {
            return new UrsBindLoginPage(this);
        } else if ("share".equals(category)) {
            return new ShareActivity(this);
        } else if ("exit".equals(category)) {
            return new ExitDialog(this);
        }
        return null;
    }
}

package com.netease.mpay;

import android.app.Activity;

/**
 * Applies the game's screen orientation to a page, and decides from the game's login options and
 * the server config whether the guest and Weibo logins are offered.
 */
public class OrientationUtil {
    /**
     * orientation is passed to setRequestedOrientation unchanged, so it must be a value that
     * method accepts.
     */
    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    // Guest login: option bit 1 and the server's guest-login flag.
    public static boolean isGuestLoginOffered(int loginOptions, AccountStore.GameConfig config) {
        return (loginOptions & 1) != 0 && config.guestLoginEnabled;
    }

    // Weibo login: option bit 2 and the server's Weibo-login flag.
    public static boolean isWeiboLoginOffered(int loginOptions, AccountStore.GameConfig config) {
        return (loginOptions & 2) != 0 && config.weiboLoginEnabled;
    }

    /**
     * True if guest or Weibo login is offered. Each needs both its option bit and its server flag,
     * so loginOptions 0 offers neither.
     */
    public static boolean isAnyLoginOffered(int loginOptions, AccountStore.GameConfig config) {
        return isGuestLoginOffered(loginOptions, config) || isWeiboLoginOffered(loginOptions, config);
    }
}

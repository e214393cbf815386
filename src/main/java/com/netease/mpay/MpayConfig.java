package com.netease.mpay;

import android.content.pm.ActivityInfo;

import java.io.Serializable;

/**
 * The game's settings for the SDK screens; it travels in the intents of every page it starts.
 */
public class MpayConfig implements Serializable {
    /**
     * Fixed, so a config serialized into an intent still reads back if the class gains fields.
     */
    private static final long serialVersionUID = 1L;

    // One of the ActivityInfo.SCREEN_ORIENTATION_* values, applied by every page.
    public int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    // Bit set of login options: 1 offers the guest login and 2 the Weibo login, where the server
    // config enables them too (OrientationUtil).
    public int mLoginOptions = 0;

    public MpayConfig() {
    }
}

/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), with only what sharer/WeixinHandler uses. It is not that SDK:
 * WeChat counts as available when its package is installed, and sendReq hands the message to that app with an intent.
 */
package com.tencent.mm.sdk;

public final class Build {
    /** The SDK version WeixinHandler accepts. */
    public static final int SDK_INT = 0x21020001;
}

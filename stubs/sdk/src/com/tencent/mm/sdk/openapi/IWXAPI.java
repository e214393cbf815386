/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), with only what sharer/WeixinHandler uses. It is not that SDK:
 * WeChat counts as available when its package is installed, and sendReq hands the message to that app with an intent.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    void registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    /** @return whether the message went to WeChat */
    boolean sendReq(SendMessageToWX.Req req);
}

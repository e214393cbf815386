/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), with only what sharer/WeixinHandler uses. It is not that SDK:
 * WeChat counts as available when its package is installed, and sendReq hands the message to that app with an intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    private final String webpageUrl;

    public WXWebpageObject(String url) {
        webpageUrl = url;
    }

    @Override
    public void addTo(Intent intent) {
        intent.putExtra(Intent.EXTRA_TEXT, webpageUrl);
    }
}

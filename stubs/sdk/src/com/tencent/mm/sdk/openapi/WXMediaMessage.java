/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), with only what sharer/WeixinHandler uses. It is not that SDK:
 * WeChat counts as available when its package is installed, and sendReq hands the message to that app with an intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public class WXMediaMessage {

    /** The content of a message: text, a web page or an image. */
    public interface IMediaObject {
        void addTo(Intent intent);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;
}

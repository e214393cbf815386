/*
 * Shares content to Weixin through its SDK. A static app id must be set with setAppId before a
 * handler is built. Availability needs that id, the installed app and one exact SDK build read by
 * reflection. The constructor creates and registers the SDK api only when available, and share
 * checks availability again before using it. MessageBuilder turns a ShareContent into a media
 * message with title, description, a media object chosen by content type and an optional square
 * thumbnail.
 */
package com.netease.mpay.sharer;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.lang.reflect.Field;

public class WeixinHandler extends ShareHandler {

    /**
     * Shared by every instance; while null, isWeixinAvailable is false, so no api is created and
     * share does nothing.
     */
    private static String appId;
    
    protected IWXAPI api;
    private Context context;

    /**
     * WeixinHandler 实现微信好友或者朋友圈的分享
     * 
     * @param context 分享发起方的Activity
     */
    public WeixinHandler(Context context) {
        this.context = context;
        // api stays null when this check fails; share repeats the check before it touches api.
        if (isWeixinAvailable(context)) {
            api = WXAPIFactory.createWXAPI(context, appId, true);
            api.registerApp(appId);
        }
    }
    
    public static void setAppId(String appId) {
        WeixinHandler.appId = appId;
    }
    
    public static boolean isWeixinAvailable(Context context) {
        if (appId == null || !ShareUtils.isPackageInstalled(context, "com.tencent.mm")) {
            return false;
        }

        int sdkVersion = 0;
        try {
            // Reads the SDK's build constant by reflection. If the lookup fails, sdkVersion stays
            // 0, which is rejected.
            Class<?> buildClass = Class.forName("com.tencent.mm.sdk.Build");
            Field sdkIntField = buildClass.getField("SDK_INT");
            sdkVersion = (Integer) sdkIntField.get(buildClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // only this exact SDK version is accepted
        return sdkVersion == 0x21020001;
    }

    /**
     * Gives the type, a colon, then the current time in milliseconds; from share the type is never
     * null, since string concatenation turns a null contentType into the text null.
     */
    private String buildTransaction(String type) {
        if (type == null) {
            type = ":";
        } else {
            type += ":";
        }
        return type + System.currentTimeMillis();
    }

    /**
     * @param content 要分享的内容
     * @param shareType 分享的类型, 参看  ShareDispatcher.TYPE_WEIXIN_FRIEND
     * ShareDispatcher.TYPE_WEIXIN_TIMELINE
     * @return 是否成功发起分享
     * @see ShareDispatcher#TYPE_WEIXIN_FRIEND
     * @see ShareDispatcher#TYPE_WEIXIN_TIMELINE
     */
    @Override
    public boolean share(ShareContent content, int shareType) {
        boolean started = false;
        if (isWeixinAvailable(context) && api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("" + content.contentType);
            req.message = new MessageBuilder(content).build();
            // Scene 0 is used only for TYPE_WEIXIN_FRIEND; any other type, the timeline one
            // included, gets 1.
            req.scene = (shareType == ShareDispatcher.TYPE_WEIXIN_FRIEND ? 0 : 1);

            // Any failed check above leaves started false without a request being sent.
            started = api.sendReq(req);
        }
        
        return started;
    }

    public static class MessageBuilder {

        private WXMediaMessage message;
        
        public MessageBuilder() {
            message = new WXMediaMessage();
        }
        
        public MessageBuilder(ShareContent content) {
            this();

            // Any contentType other than web page, text and image sets no media object.
            if (content.contentType == ShareContent.ContentType.WEB) {
                setWebPage(content.webUrl);
            } else if (content.contentType == ShareContent.ContentType.PLAIN) {
                setText(content.text);
            } else if (content.contentType == ShareContent.ContentType.IMAGE) {
                setImage(content.image);
            }

            // Runs after the media object is chosen and throws when title or desc is null, which
            // ShareDispatcher catches and reports as false.
            setTitleAndDesc(content.title, content.desc);
            setThumb(content.thumb);
        }

        public MessageBuilder setThumb(Bitmap thumb) {
            if (thumb != null) {
                // Example: a 600 by 400 thumbnail is cut to its middle 400 by 400 square and
                // scaled to 150 by 150, then JPEG-compressed under 32768 bytes; if no quality
                // fits, thumbData becomes null.
                Bitmap cropped = ShareUtils.centerCropScale(thumb, 150);
                if (cropped != null) {
                    message.thumbData = ShareUtils.compressToLimit(cropped, 1024 * 32);
                }
            }
            return this;
        }

        public MessageBuilder setWebPage(String url) {
            message.mediaObject = new WXWebpageObject(url);
            return this;
        }

        public MessageBuilder setTitleAndDesc(String title, String desc) {
            if (title == null || desc == null) {
                throw new RuntimeException("title and msg are required");
            }
            message.title = title;
            message.description = desc;
            return this;
        }
        
        public WXMediaMessage build() {
            return message;
        }
        
        public MessageBuilder setImage(Bitmap image) {
            message.mediaObject = new WXImageObject(image);
            return this;
        }
        
        public MessageBuilder setText(String text) {
            message.mediaObject = new WXTextObject(text);
            return this;
        }
    }

}

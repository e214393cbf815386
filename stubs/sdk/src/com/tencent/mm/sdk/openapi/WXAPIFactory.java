/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), with only what sharer/WeixinHandler uses. It is not that SDK:
 * WeChat counts as available when its package is installed, and sendReq hands the message to that app with an intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {

    static final String WEIXIN_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored in this stub, whereas the WeChat SDK uses it to decide whether to
     * verify the installed app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeixinApi(context, appId);
    }

    private static final class WeixinApi implements IWXAPI {
        private final Context context;
        private String appId;

        WeixinApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public void registerApp(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getApplicationInfo(WEIXIN_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // This stub reports support whenever WeChat is installed. The WeChat SDK also checks
            // that the installed version supports its API.
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            if (req == null || req.message == null || !isWXAppInstalled()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(WEIXIN_PACKAGE);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("transaction", req.transaction);
            intent.putExtra("scene", req.scene);
            intent.putExtra(Intent.EXTRA_SUBJECT, req.message.title);
            intent.putExtra("description", req.message.description);
            intent.putExtra("thumbData", req.message.thumbData);
            if (req.message.mediaObject != null) {
                req.message.mediaObject.addTo(intent);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }
}
